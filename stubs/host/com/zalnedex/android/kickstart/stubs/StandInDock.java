/*
 * Stand-in for the speaker dock, a device that can't be had here. It is a Robolectric shadow of
 * BluetoothSocket (named in robolectric.properties): when the app's ConnectThread connects its
 * RFCOMM socket, the dock starts reading the frames the app writes into the socket's piped stream
 * and answers through the other pipe, from its own state, in the dock's frame format. Both frame
 * families are understood (the "2" frames carry 5A A5 01 before the command), and a frame whose
 * checksum is wrong is dropped. Its name, model text, versions, paired sources and the errors its
 * next connects fail with are settings; everything else is state that the app's frames change.
 * Written for this project from the app's own frames, not from the dock's firmware.
 */
package com.zalnedex.android.kickstart.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@Implements(BluetoothSocket.class)
public class StandInDock extends ShadowBluetoothSocket {

    public static final String ADDRESS = "00:11:22:33:44:55";

    // settings
    public static String name;
    public static String model;
    public static int[] firmwareVersion;
    public static int[] hardwareVersion;
    /** The paired sources as {id, name}, in the order the dock tries them. */
    public static List<Object[]> sources;

    // state
    public static volatile int bass;
    public static volatile int treble;
    public static volatile int spatialization;
    public static volatile boolean autoConnect;
    public static final int[] bands = new int[8];
    /** Every command byte the dock has received, in order. */
    public static final List<Integer> received = Collections.synchronizedList(new ArrayList<Integer>());
    /** The errors that the next connects fail with, one each, as when the dock is off or busy. */
    public static final List<String> refusals = Collections.synchronizedList(new ArrayList<String>());
    public static volatile boolean linked;
    public static volatile int firmwareBytes;
    private static boolean firmwareStarted;

    private static StandInDock link;
    private static BluetoothDevice device;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    static {
        reset();
    }

    /** Back to the settings and state the dock starts with. */
    public static void reset() {
        name = "Amphitheater BT";
        model = "40iK5BT";
        firmwareVersion = new int[] { 1, 0, 0 };
        hardwareVersion = new int[] { 2, 0, 1 };
        sources = new ArrayList<>(Arrays.asList(new Object[] { 1, "Phone" }, new Object[] { 2, "Tablet" },
                new Object[] { 3, "Laptop" }));
        received.clear();
        refusals.clear();
        linked = false;
        restoreDefaults();
    }

    /** What a factory reset restores. */
    private static void restoreDefaults() {
        bass = 8;
        treble = 4;
        spatialization = 0;
        autoConnect = true;
        Arrays.fill(bands, 12);
        firmwareBytes = 0;
        firmwareStarted = false;
    }

    /** Turns Bluetooth on and pairs the dock, under its name, as the only bonded device. */
    public static BluetoothDevice pair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        return device;
    }

    /** Runs the app's main looper until done holds, for at most timeoutMillis. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (!refusals.isEmpty()) {
            throw new IOException(refusals.remove(0));
        }
        super.connect();
        linked = true;
        StandInDock.link = this;
        Thread link = new Thread(this::serve, "stand-in dock");
        link.setDaemon(true);
        link.start();
    }

    /** Reads the app's frames while the socket is open and the link is up. */
    private void serve() {
        InputStream in = getOutputStreamSink();
        byte[] buffer = new byte[1024];
        try {
            while (linked && isConnected()) {
                if (in.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int count = in.read(buffer);
                pending.write(buffer, 0, count);
                byte[] frame;
                while ((frame = nextFrame()) != null) {
                    handle(frame);
                }
            }
        } catch (IOException | InterruptedException e) {
            linked = false;
        }
    }

    /** Takes one whole frame off the pending bytes: 55 len ..., len = total - 3. */
    private byte[] nextFrame() {
        byte[] bytes = pending.toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] != 0x55) {
            start++;
        }
        if (bytes.length - start < 2) {
            return null;
        }
        int size = (bytes[start + 1] & 0xFF) + 3;
        if ((bytes[start + 1] & 0xFF) == 0xE5) {
            // a full firmware data frame: its length byte is fixed, and it holds 128 bytes
            if (bytes.length - start < 12) {
                return null;
            }
            size = commandIndex(bytes, start) + 1 + 128 + 1;
        }
        return bytes.length - start >= size ? take(bytes, start, size) : null;
    }

    private byte[] take(byte[] bytes, int start, int size) {
        pending.reset();
        pending.write(bytes, start + size, bytes.length - start - size);
        return Arrays.copyOfRange(bytes, start, start + size);
    }

    private static int commandIndex(byte[] frame, int start) {
        return frame[start + 8] == 0x5A && frame[start + 9] == (byte) 0xA5 && frame[start + 10] == 0x01 ? 11 : 8;
    }

    private void handle(byte[] frame) throws IOException {
        int sum = 0;
        for (int i = 1; i < frame.length; i++) {
            sum += frame[i];
        }
        if ((sum & 0xFF) != 0) {
            // with its checksum, bytes 1 to the end sum to 0 (mod 0x100); a frame that fails is dropped
            return;
        }
        int at = frame.length >= 12 ? commandIndex(frame, 0) : 8;
        int command = frame[at] & 0xFF;
        int value = frame[frame.length - 2];
        received.add(command);
        switch (command) {
        case 0x42:
            send(reply(0x82, treble));
            break;
        case 0x43:
            send(reply(0x83, bass));
            break;
        case 0x74:
            send(reply(0xB4, firmwareVersion));
            break;
        case 0x75:
            send(reply(0xB5, hardwareVersion));
            break;
        case 0x76:
            // the model text, then one spare byte
            send(reply(0xB6, withText(model + "\0")));
            break;
        case 0x52:
            send(reply(0x92, autoConnect ? 1 : 0));
            break;
        case 0x50:
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            for (int slot = 0; slot < sources.size(); slot++) {
                String sourceName = (String) sources.get(slot)[1];
                list.write(reply(0x90, withText(sourceName, slot, (Integer) sources.get(slot)[0], sourceName.length())));
            }
            list.write(reply(0x90, sources.size(), 0, 0));
            send(list.toByteArray());
            break;
        case 0x13:
            linked = false;
            // the host tells the phone's apps that the dock dropped its link
            new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)));
            break;
        case 0x30:
            restoreDefaults();
            break;
        case 0x31:
            firmwareStarted = true;
            firmwareBytes = 0;
            ack();
            break;
        case 0x32:
            firmwareBytes += frame.length - at - 2;
            ack();
            break;
        case 0x33:
            ack();
            send(reply(firmwareStarted && firmwareBytes > 0 ? 0xF3 : 0xF1));
            firmwareStarted = false;
            break;
        case 0x02:
            treble = value;
            ack();
            break;
        case 0x03:
            bass = value;
            ack();
            break;
        case 0x0D:
            spatialization = value;
            ack();
            break;
        case 0x12:
            autoConnect = value != 0;
            ack();
            break;
        case 0x11:
            List<Object[]> ordered = new ArrayList<>();
            for (int i = at + 1; i < frame.length - 1 && frame[i] != 0; i++) {
                for (Object[] source : sources) {
                    if ((Integer) source[0] == frame[i]) {
                        ordered.add(source);
                    }
                }
            }
            if (ordered.size() == sources.size()) {
                sources = ordered;
            }
            ack();
            break;
        default:
            if (command >= 0x04 && command <= 0x0B) {
                bands[command - 0x04] = value;
                ack();
            }
        }
    }

    /** Sends these replies, each {command, data...}, in one write on the open link. */
    public static void send(int[]... replies) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int[] reply : replies) {
            frames.write(reply(reply[0], Arrays.copyOfRange(reply, 1, reply.length)));
        }
        link.send(frames.toByteArray());
    }

    /** The given values followed by the text's bytes. */
    private static int[] withText(String text, int... values) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        int[] data = Arrays.copyOf(values, values.length + bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            data[values.length + i] = bytes[i];
        }
        return data;
    }

    private void ack() throws IOException {
        send(new byte[] { (byte) 0xFF, 0x55, 0x04, 0x00, 0x41, 0x00, 0x43, 0x78 });
    }

    /** FF 55 len 00 42 00 00 cmd data checksum, len = total - 4, checksum = 0x100 - sum of bytes 2..n-2. */
    private static byte[] reply(int command, int... data) {
        byte[] frame = new byte[9 + data.length];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x55;
        frame[2] = (byte) (frame.length - 4);
        frame[4] = 0x42;
        frame[7] = (byte) command;
        for (int i = 0; i < data.length; i++) {
            frame[8 + i] = (byte) data[i];
        }
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) (0x100 - sum);
        return frame;
    }

    private synchronized void send(byte[] bytes) throws IOException {
        getInputStreamFeeder().write(bytes);
        getInputStreamFeeder().flush();
    }
}
