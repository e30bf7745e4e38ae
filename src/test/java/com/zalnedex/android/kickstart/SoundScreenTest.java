/*
 * Exercises the sound tab against StandInDock and the preset content provider. Moving band and
 * spatialization sliders sends their values to the dock. Loading, saving, deleting and resetting
 * presets update the sliders, the preset name and the stored rows. Both preset dialogs can be
 * cancelled with no result. The helpers either save under a typed name through the save dialog, or
 * press Delete and confirm the alert.
 */
package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalnedex.android.kickstart.model.Preset;
import com.zalnedex.android.kickstart.stubs.StandInDock;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SoundScreenTest extends AppTest {

    private void startOnSoundTab() {
        startDocked();
        selectTab(SOUND_TAB);
    }

    private void saveAs(String name) {
        click("Save");
        SavePresetDialog dialog = open(SavePresetDialog.class);
        ((EditText) dialog.findViewById(R.id.et_preset_name)).setText(name);
        dialog.savePressed(null);
        returnResult(dialog);
    }

    private void deleteAndConfirm() {
        click("Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void movingABandOrSpatializationSendsIt() {
        startOnSoundTab();
        // A touch at the top of the 50 Hz slider is expected to give the dock 24, and the far end
        // of spatialization 12.
        touch(view(R.id.sb_50), 0.5f, 0f);
        touch(view(R.id.sb_spatialization), 1f, 0.5f);
        await(() -> StandInDock.bands[0] == 24 && StandInDock.spatialization == 12);
        // 20 is the second band of the preset loaded at start-up, so the neighbouring slider must
        // keep its value.
        assertEquals(20, ((SeekBar) view(R.id.sb_100)).getProgress());
    }

    @Test
    public void bandsMovedAfterSpatializationStayAsTheSlidersShow() {
        startOnSoundTab();
        touch(view(R.id.sb_spatialization), 0.5f, 0.5f);
        await(() -> StandInDock.spatialization == 6);
        settle();
        // Three quarters of the way down gives 6. With a top of 24, VerticalSeekBar computes
        // round(24 × (h − 0.75h) / h) = 6.
        touch(view(R.id.sb_1k), 0.5f, 0.75f);
        await(() -> StandInDock.bands[4] == 6);
        settle();
        touch(view(R.id.sb_50), 0.5f, 0f);
        await(() -> StandInDock.bands[0] == 24);
        settle();
        // Each slider's progress is read in band order, 50 Hz to 16 kHz, to match the dock's bands
        // array index by index.
        int[] sliders = new int[8];
        int[] ids = { R.id.sb_50, R.id.sb_100, R.id.sb_250, R.id.sb_500, R.id.sb_1k, R.id.sb_5k, R.id.sb_10k, R.id.sb_16k };
        for (int i = 0; i < 8; i++) {
            sliders[i] = ((SeekBar) view(ids[i])).getProgress();
        }
        assertArrayEquals(sliders, StandInDock.bands);
        assertEquals(6, sliders[4]);
    }

    @Test
    public void loadingAPresetMovesTheSoundSliders() {
        startOnSoundTab();
        click("Load");
        pickPreset(1);
        assertEquals("Rock | Pop", ((TextView) view(R.id.tv_preset_name)).getText().toString());
        // Preset 1, "Rock | Pop", has 18 in its first band and 19 in its last.
        assertEquals(18, ((SeekBar) view(R.id.sb_50)).getProgress());
        assertEquals(19, ((SeekBar) view(R.id.sb_16k)).getProgress());
        await(() -> StandInDock.bands[7] == 19);
    }

    @Test
    public void savedPresetShowsDeleteAndDeletingFallsBackToPresetOne() {
        startOnSoundTab();
        // Delete stays hidden for the built-in preset shown at start.
        assertEquals(View.GONE, view(R.id.btn_delete).getVisibility());
        touch(view(R.id.sb_16k), 0.5f, 1f);
        saveAs("Late Night");

        assertEquals("Late Night", ((TextView) view(R.id.tv_preset_name)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.btn_delete).getVisibility());
        Cursor saved = home.getContentResolver().query(Preset.CONTENT_URI, null, "name = ?",
                new String[] { "Late Night" }, null);
        saved.moveToFirst();
        // The bottom of the 16 kHz slider stored 0, and the row is marked as made by the user.
        assertEquals(0, saved.getInt(saved.getColumnIndex(Preset.SIXTEEN_K)));
        assertEquals(1, saved.getInt(saved.getColumnIndex(Preset.USER_CREATED)));
        saved.close();

        deleteAndConfirm();
        // After deleting, the screen falls back to preset one, the built-in Kicker EQ, so Delete
        // hides again.
        assertEquals("Kicker EQ", ((TextView) view(R.id.tv_preset_name)).getText().toString());
        assertEquals(View.GONE, view(R.id.btn_delete).getVisibility());
        saved = home.getContentResolver().query(Preset.CONTENT_URI, null, "name = ?", new String[] { "Late Night" }, null);
        assertEquals(0, saved.getCount());
        saved.close();
    }

    @Test
    public void deleteAfterResetKeepsTheBuiltInPresets() {
        startOnSoundTab();
        saveAs("Sunday Brunch");
        // Reset switches to the Defaults settings, and the delete that follows must still leave
        // the four built-in rows.
        click("Reset");
        deleteAndConfirm();
        Cursor builtIn = home.getContentResolver().query(Preset.CONTENT_URI, null, "user_created = 0", null, null);
        assertEquals(4, builtIn.getCount());
        builtIn.close();

        stopApp();
        // The command log is cleared so the restart's exchange starts from an empty list.
        StandInDock.received.clear();
        startDocked();
        assertEquals("Kicker EQ     >", ((Button) view(R.id.btn_eq_selection)).getText().toString());
    }

    @Test
    public void resetSetsAndSendsTheDefaults() {
        startOnSoundTab();
        // Band 0 and spatialization are moved off their defaults first, so the reset visibly
        // brings them back.
        touch(view(R.id.sb_50), 0.5f, 0f);
        touch(view(R.id.sb_spatialization), 1f, 0.5f);
        await(() -> StandInDock.spatialization == 12 && StandInDock.bands[0] == 24);
        settle();
        click("Reset");
        await(() -> StandInDock.spatialization == 0);
        // The defaults are 12 for every band and 0 for spatialization.
        assertArrayEquals(new int[] { 12, 12, 12, 12, 12, 12, 12, 12 }, StandInDock.bands);
        assertEquals(12, ((SeekBar) view(R.id.sb_1k)).getProgress());
        assertEquals("Defaults", ((TextView) view(R.id.tv_preset_name)).getText().toString());
    }

    @Test
    public void presetDialogsCancelWithNoResult() {
        startOnSoundTab();
        click("Load");
        PresetListDialog list = open(PresetListDialog.class);
        // Back goes in as a down event and an up event, and the list dialog ends with
        // RESULT_CANCELED.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());

        click("Save");
        SavePresetDialog save = open(SavePresetDialog.class);
        save.cancelPressed(null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
        // Handing the cancelled result back to home must leave the preset name unchanged.
        returnResult(save);
        assertEquals("Kicker EQ", ((TextView) view(R.id.tv_preset_name)).getText().toString());
    }
}
