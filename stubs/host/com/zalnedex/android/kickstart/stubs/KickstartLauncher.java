/*
 * The host's part of starting the app here, where Robolectric stands in for the phone: Bluetooth
 * on, the stand-in dock paired and its link up, the stand-in media store installed; then
 * HomeActivity is created and run through its lifecycle, and what its first tab shows is printed.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package com.zalnedex.android.kickstart.stubs;

import android.widget.Button;
import android.widget.SeekBar;

import com.zalnedex.android.kickstart.HomeActivity;
import com.zalnedex.android.kickstart.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KickstartLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(KickstartLauncher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        StandInDock.pair();
        StandInMediaStore.install();
        ActivityController<HomeActivity> app = Robolectric.buildActivity(HomeActivity.class).setup();
        // the start-up exchange ends with the EQ upload's last band
        StandInDock.runUntil(() -> StandInDock.received.contains(0x0B), 20000);
        HomeActivity home = app.get();
        System.out.println("Dock:   " + StandInDock.name + " (" + HomeActivity.MODEL_PREFERENCE + ", firmware "
                + HomeActivity.FIRMWARE_PREFERENCE + ")");
        System.out.println("Bass:   " + ((SeekBar) home.findViewById(R.id.sb_bass)).getProgress());
        System.out.println("Treble: " + ((SeekBar) home.findViewById(R.id.sb_treble)).getProgress());
        System.out.println("Preset: " + ((Button) home.findViewById(R.id.btn_eq_selection)).getText().toString().trim());
        app.pause().stop().destroy();
    }
}
