/*
 * Checks the home tab against the dock state held in StandInDock. Start-up reads bass and treble
 * from the dock and uploads the selected preset's eight bands. Releasing a slider sends bass or
 * treble, loading a preset uploads its bands, and Help opens a web page.
 */
package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;

import com.zalnedex.android.kickstart.stubs.StandInDock;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class HomeScreenTest extends AppTest {

    @Test
    public void startUpSetsBassAndTrebleFromTheDockAndUploadsThePreset() {
        // Threads alive before start-up are recorded, so the closing check only looks at pool
        // threads that appeared afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startDocked();
        // 8 and 4 are the bass and treble that StandInDock starts with, so these sliders show
        // values read back from the dock.
        assertEquals(8, ((SeekBar) view(R.id.sb_bass)).getProgress());
        assertEquals(4, ((SeekBar) view(R.id.sb_treble)).getProgress());
        assertEquals("Kicker EQ     >", ((Button) view(R.id.btn_eq_selection)).getText().toString());
        assertArrayEquals(new int[] { 16, 20, 18, 13, 12, 13, 20, 12 }, StandInDock.bands);
        // the threads of the app's delayed checks end once the checks have run
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
    }

    @Test
    public void releasingTheSlidersSendsBassAndTreble() {
        startDocked();
        // The dock is expected to end at bass 12 and treble 0, the values these two touch points
        // give; await polls until the dock's state matches.
        touch(view(R.id.sb_bass), 1f, 0.5f);
        touch(view(R.id.sb_treble), 0f, 0.5f);
        await(() -> StandInDock.bass == 12 && StandInDock.treble == 0);
    }

    @Test
    public void loadingAPresetUploadsItsBandsOnePerAck() {
        startDocked();
        view(R.id.btn_eq_selection).performClick();
        pickPreset(1);

        await(() -> StandInDock.bands[7] == 19);
        assertArrayEquals(new int[] { 18, 22, 16, 12, 12, 16, 18, 19 }, StandInDock.bands);
        assertEquals("Rock | Pop     >", ((Button) view(R.id.btn_eq_selection)).getText().toString());
        // Every command byte the dock took is copied, then everything outside the band commands
        // 0x04 to 0x0B is removed. The dock acks each band, and the first eight band commands must
        // run 0x04 through 0x0B in order, one per band.
        List<Integer> bandCommands = new ArrayList<>(StandInDock.received);
        bandCommands.removeIf(command -> command < 0x04 || command > 0x0B);
        assertEquals(Arrays.asList(4, 5, 6, 7, 8, 9, 10, 11), bandCommands.subList(0, 8));
    }

    @Test
    public void helpOpensTheHelpPage() {
        startWithoutDock();
        click("Help");
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://help.example/support", help.getDataString());
    }
}
