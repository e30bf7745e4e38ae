/*
 * Drives the Bluetooth tab against StandInDock. Whether a dock is paired decides which layout
 * shows, and the source list must match StandInDock.sources. Up, Down and Top moves must reach the
 * dock in the same order the list shows. Further tests cover refused connects, list entries that
 * arrive together or one by one, disconnecting, and a paired list that has no dock in it.
 */
package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.zalnedex.android.kickstart.model.AndroidDevice;
import com.zalnedex.android.kickstart.stubs.StandInDock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BluetoothTabTest extends AppTest {

    private void startOnBluetoothTab() {
        startDocked();
        selectTab(BLUETOOTH_TAB);
        // Three names are what the dock lists after reset: Phone, Tablet and Laptop.
        await(() -> shownSources().size() == 3);
    }

    private List<String> shownSources() {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) view(R.id.lv_paired_devices)).getAdapter();
        // The adapter is null before the tab loads. The list is then empty, so await can keep
        // polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((AndroidDevice) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static List<Object> dockOrder() {
        List<Object> names = new ArrayList<>();
        // source[1] is each source's name, in the dock's own order.
        StandInDock.sources.forEach(source -> names.add(source[1]));
        return names;
    }

    private void clickRow(int row, int button) {
        ListView list = view(R.id.lv_paired_devices);
        // settle lets the command that the button sends reach the dock.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        settle();
    }

    @Test
    public void pairedDockShowsItsAutoConnectAndSourcesInOrder() {
        startOnBluetoothTab();
        assertEquals(View.VISIBLE, view(R.id.ll_paired).getVisibility());
        assertEquals(View.GONE, view(R.id.rl_not_paired).getVisibility());
        assertTrue(((ToggleButton) view(R.id.tb_auto_connect)).isChecked());
        assertEquals(Arrays.asList("Phone", "Tablet", "Laptop"), shownSources());
    }

    @Test
    public void entriesReadTogetherOrOneByOneAreEachListedOnce() throws Exception {
        startOnBluetoothTab();
        // Both entries go out in one send, and the app must split them into two devices in order.
        StandInDock.send(new int[] { 0x90, 0, 7, 1, 'A' }, new int[] { 0x90, 1, 8, 1, 'B' });
        settle();
        assertEquals(2, home.devices.size());
        assertEquals("B", home.devices.get(1).getName());

        // two reads before the app parses the first
        StandInDock.send(new int[] { 0x90, 0, 7, 1, 'C' });
        // The pauses make each entry arrive as its own read. There are still two devices with C
        // first, so the new pair replaced the old one instead of being appended.
        Thread.sleep(100);
        StandInDock.send(new int[] { 0x90, 1, 8, 1, 'D' });
        Thread.sleep(100);
        settle();
        assertEquals(2, home.devices.size());
        assertEquals("C", home.devices.get(0).getName());
    }

    @Test
    public void aConnectRefusedOnceIsTriedAgainAndUsed() {
        StandInDock.refusals.add("Connection refused");
        // The refusal is used up by the first attempt, so the sources appearing shows that the
        // retry connected.
        startOnBluetoothTab();
    }

    @Test
    public void afterAFailedConnectTheNextScreenConnectsAgain() {
        StandInDock.refusals.add("Host is down");
        StandInDock.pair();
        start();
        settle();
        // The refused connect leaves no link. The dialog is then dismissed before the tab is
        // opened.
        assertFalse(StandInDock.linked);
        ShadowDialog.getLatestDialog().cancel();
        selectTab(BLUETOOTH_TAB);
        // Opening the tab starts a new connect, which lists the sources.
        await(() -> shownSources().size() == 3);
    }

    @Test
    public void withNoDockTheNotPairedLayoutShows() {
        start();
        selectTab(BLUETOOTH_TAB);
        assertEquals(View.GONE, view(R.id.ll_paired).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_not_paired).getVisibility());
    }

    @Test
    public void togglingAutoConnectChangesTheDock() {
        startOnBluetoothTab();
        view(R.id.tb_auto_connect).performClick();
        // Auto-connect starts checked, so one click turns it off on the dock.
        await(() -> !StandInDock.autoConnect);
    }

    @Test
    public void upDownAndTopReorderTheDocksSources() {
        startOnBluetoothTab();
        // Moving row 2 up swaps Laptop and Tablet. Top then moves Tablet, now in row 2, to the
        // front, and moving row 0 down puts Tablet back second.
        clickRow(2, R.id.btn_device_up);
        assertEquals(Arrays.asList("Phone", "Laptop", "Tablet"), shownSources());
        await(() -> dockOrder().equals(Arrays.asList("Phone", "Laptop", "Tablet")));
        clickRow(2, R.id.btn_device_top);
        await(() -> dockOrder().equals(Arrays.asList("Tablet", "Phone", "Laptop")));
        clickRow(0, R.id.btn_device_down);
        await(() -> dockOrder().equals(Arrays.asList("Phone", "Tablet", "Laptop")));
        assertEquals(dockOrder(), new ArrayList<Object>(shownSources()));

        StandInDock.received.clear();
        // Moving the top row up sends no 0x11 and leaves the order as it was.
        clickRow(0, R.id.btn_device_up);
        assertFalse(StandInDock.received.contains(0x11));
        assertEquals(Arrays.asList("Phone", "Tablet", "Laptop"), shownSources());
    }

    @Test
    public void secondFamilyDockTakesTheNewOrder() {
        // This dock name and model put the dock in the other family. Moving row 1 to the top must
        // still give Tablet, Phone, Laptop.
        StandInDock.name = HomeActivity.DOCK_NAME3;
        StandInDock.model = "41iK5BTL";
        startOnBluetoothTab();
        clickRow(1, R.id.btn_device_top);
        await(() -> dockOrder().equals(Arrays.asList("Tablet", "Phone", "Laptop")));
    }

    @Test
    public void disconnectClosesTheLinkAndShowsNotPaired() {
        startOnBluetoothTab();
        click("Disconnect");
        await(() -> !StandInDock.linked);
        // Disconnect sends 0x13 to the dock and the link closes.
        assertTrue(StandInDock.received.contains(0x13));
        assertEquals(View.GONE, view(R.id.ll_paired).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rl_not_paired).getVisibility());

        // Leaving the tab and coming back must not reconnect within 1.5 s.
        selectTab(HOME_TAB);
        selectTab(BLUETOOTH_TAB);
        assertFalse(StandInDock.runUntil(() -> StandInDock.linked, 1500));
        assertEquals(View.VISIBLE, view(R.id.rl_not_paired).getVisibility());
    }

    @Test
    public void withNoDockAmongThePairedTheBluetoothProblemShowsAfterTheWait() {
        // "Car Kit" is not a dock name, so none of the paired devices is a dock.
        StandInDock.name = "Car Kit";
        StandInDock.pair();
        start();
        Dialog pleaseWait = ShadowDialog.getLatestDialog();
        assertTrue(pleaseWait.isShowing());
        // backed out of, it shows again at the next check
        pleaseWait.cancel();
        // The cancelled wait dialog shows again at the next check. After the wait, the
        // bluetooth_bug_message alert replaces it.
        assertTrue(StandInDock.runUntil(pleaseWait::isShowing, 3000));
        assertTrue(StandInDock.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && home
                .getString(R.string.bluetooth_bug_message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .getMessage().toString()), 20000));
        assertFalse(pleaseWait.isShowing());
    }
}
