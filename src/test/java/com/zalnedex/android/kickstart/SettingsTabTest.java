/*
 * Exercises the settings tab of HomeActivity against StandInDock. The preferences show the dock's
 * model and versions, and update and reset are disabled with no dock. The firmware update streams
 * in acknowledged steps and reports the dock's verdict, and factory reset restores the dock's
 * defaults. The pause setting sends music commands, and turning the device list off stops the
 * source-list request. Helpers find preferences in the settings fragment, click their list rows,
 * answer alert dialogs and collect music command broadcasts.
 */
package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalnedex.android.kickstart.fragment.SettingsFragment;
import com.zalnedex.android.kickstart.stubs.StandInDock;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class SettingsTabTest extends AppTest {

    private SettingsFragment settings() {
        // The fragment is looked up by a tag equal to the tab number written as a string.
        return (SettingsFragment) home.getFragmentManager().findFragmentByTag(Integer.toString(SETTINGS_TAB));
    }

    private Preference preference(String key) {
        return settings().findPreference(key);
    }

    private void clickPreference(String key) {
        ListView list = settings().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by identity with the Preference object, so a key with no row clicks
            // nothing and only the idle runs.
            if (adapter.getItem(i) == preference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /** Waits for the dock to receive this command, without letting the app read the dock's answers. */
    private static void dockReceives(int command) throws InterruptedException {
        // Polls at most 1000 times with a 5 ms sleep, about five seconds, and returns quietly if
        // the command never arrives.
        for (int wait = 0; wait < 1000 && !StandInDock.received.contains(command); wait++) {
            Thread.sleep(5);
        }
    }

    private static String shownMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static List<String> musicCommands() {
        List<String> commands = new ArrayList<>();
        // Only broadcasts with the music service command action count; their "command" extras are
        // kept in the order they were sent.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.android.music.musicservicecommand".equals(intent.getAction())) {
                commands.add(intent.getStringExtra("command"));
            }
        }
        return commands;
    }

    @Test
    public void showsTheDocksDetailsAndTheFirmwareFileVersion() {
        startDocked();
        selectTab(SETTINGS_TAB);
        // The summary shows the dock's model text from its 0x76 reply, not its Bluetooth name.
        assertEquals("40iK5BT", preference("pref_name").getSummary());
        assertEquals("1.0.0", preference("pref_version").getSummary());
        assertEquals("2.0.1", preference("pref_hardware_version").getSummary());
        assertEquals("1.1.0", preference("pref_update").getSummary());
        assertTrue(preference("pref_update").isEnabled());
        assertTrue(preference("pref_reset").isEnabled());
    }

    @Test
    public void withNoDockUpdateAndResetAreDisabled() {
        startWithoutDock();
        selectTab(SETTINGS_TAB);
        assertFalse(preference("pref_update").isEnabled());
        assertFalse(preference("pref_reset").isEnabled());
    }

    @Test
    public void updateStreamsTheFirmwareAndShowsTheDocksAnswer() throws Exception {
        startDocked();
        selectTab(SETTINGS_TAB);
        clickPreference("pref_update");
        assertEquals(string(R.string.pref_update_dialog_warning), shownMessage());
        pressOk();
        assertEquals(View.VISIBLE, home.getProgressPreferenceView().getVisibility());
        // the upload waits for each ack, which the app reads on its main thread
        dockReceives(0x31);
        // Back is pressed while the upload waits for the 0x31 ack; the app consumes the key and
        // the activity keeps running.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(home.isFinishing());
        idle();
        // Once idle lets the app read the ack, the data frames (0x32) start and the progress bar
        // moves.
        dockReceives(0x32);
        await(() -> home.getUpdateProgressBar().getProgress() > 0);

        await(() -> StandInDock.received.contains(0x33));
        settle();
        // The dock adds up the data bytes of each 0x32 frame, so 300 is its total across the file.
        // The dock answered 0x33 with 0xF3 because a start and some data came first.
        assertEquals(300, StandInDock.firmwareBytes);
        assertEquals(string(R.string.firmware_update_success_message), shownMessage());
        assertEquals(View.GONE, home.getProgressPreferenceView().getVisibility());
        assertEquals(0, home.getUpdateProgressBar().getProgress());

        // An unsolicited 0xF1, the dock's failure answer to 0x33, must bring up the fail message.
        StandInDock.send(new int[] { 0xF1 });
        settle();
        assertEquals(string(R.string.firmware_update_fail_message), shownMessage());
    }

    @Test
    public void factoryResetAsksThenResetsTheDock() {
        startDocked();
        selectTab(HOME_TAB);
        // Bass is first pulled to 0, so reading 8 afterwards can only come from the defaults that
        // 0x30 restores.
        touch(view(R.id.sb_bass), 0f, 0.5f);
        await(() -> StandInDock.bass == 0);
        selectTab(SETTINGS_TAB);
        clickPreference("pref_reset");
        assertEquals(string(R.string.pref_reset_warning), shownMessage());
        pressOk();
        await(() -> StandInDock.received.contains(0x30));
        settle();
        assertEquals(8, StandInDock.bass);
        assertEquals(string(R.string.factory_reset_info), shownMessage());
    }

    @Test
    public void factoryResetWithoutALinkSaysNotConnected() {
        // Uses start() rather than startDocked(), and the reset is expected to report that no dock
        // is connected.
        start();
        selectTab(SETTINGS_TAB);
        clickPreference("pref_reset");
        pressOk();
        assertEquals(string(R.string.not_connected_message), shownMessage());
    }

    @Test
    public void pauseSettingPausesOnEnteringAndResumesOnLeavingOrTurningOff() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The pause preference is stored before start() runs; with music active, the app is
        // expected to send exactly one pause.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(HomeActivity.SHOULD_PAUSE_PREFERENCE, true).commit();
        shadowOf(audio).setIsMusicActive(true);
        start();
        assertEquals(List.of("pause"), musicCommands());

        shadowOf(audio).setIsMusicActive(false);
        // A pause and resume cycle is expected to add play, even though music is no longer active.
        app.pause().resume();
        assertEquals(List.of("pause", "play"), musicCommands());

        selectTab(SETTINGS_TAB);
        // Turning the setting off sends play once more and clears the static
        // HomeActivity.shouldPause.
        clickPreference(HomeActivity.SHOULD_PAUSE_PREFERENCE);
        assertEquals(List.of("pause", "play", "play"), musicCommands());
        assertFalse(HomeActivity.shouldPause);
    }

    @Test
    public void turningTheDeviceListOffClearsAndStopsIt() {
        startDocked();
        selectTab(SETTINGS_TAB);
        clickPreference(HomeActivity.SHOW_DEVICE_LIST_PREFERENCE);
        assertTrue(home.devices.isEmpty());
        selectTab(BLUETOOTH_TAB);
        // The Bluetooth tab still asks for auto-connect (0x52). The 0x50 source-list request must
        // not follow, and settle gives it time to show up if it were sent.
        await(() -> StandInDock.received.contains(0x52));
        settle();
        assertFalse(StandInDock.received.contains(0x50));
        assertEquals(0, ((ListView) view(R.id.lv_paired_devices)).getAdapter().getCount());
    }
}
