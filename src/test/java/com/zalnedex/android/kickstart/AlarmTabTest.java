/*
 * Drives the Alarm tab through its widgets and dialogs as a user would. It checks both the rows
 * shown and the system alarms that Robolectric's ShadowAlarmManager records. Most tests start from
 * addSevenThirtyPm, so they begin with a single 7:30 PM alarm in row 0. toneOf fires a scheduled
 * alarm's PendingIntent and reads which track the new MediaPlayer started, which ties the stored
 * tone to what AlarmReceiver plays.
 */
package com.zalnedex.android.kickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalnedex.android.kickstart.model.Alarm;
import com.zalnedex.android.kickstart.stubs.StandInMediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AlarmTabTest extends AppTest {

    /**
     * AlarmUtil's set, setRepeating and cancel calls on the real AlarmManager show up in this
     * shadow's scheduled list.
     */
    private static ShadowAlarmManager systemAlarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private ListView alarms() {
        return view(R.id.lv_created_alarms);
    }

    private View row() {
        // Builds a new view for row 0 straight from the adapter, so no layout pass is needed. Each
        // call returns a fresh view, so callers fetch it again after the data changes.
        return alarms().getAdapter().getView(0, null, alarms());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * settle gives the work the click started time to finish before the caller asserts.
     */
    private void click(View row, int id) {
        row.findViewById(id).performClick();
        settle();
    }

    /**
     * Unlike AppTest.click(String), this searches any root, such as a dialog's decor view or an
     * edit row, and clicks the first match without checking visibility or count.
     */
    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
    }

    private long alarmId() {
        // Row 0's item id is the alarm's _id, used both for its content URI and for the
        // long-click.
        return alarms().getAdapter().getItemId(0);
    }

    /**
     * Turns the trigger time into a local Calendar so tests can read its hour, minute and day of
     * week.
     */
    private static Calendar at(ScheduledAlarm alarm) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        return time;
    }

    /** Adds 7:30 PM on the keypad, as a new user does. */
    private void addSevenThirtyPm() {
        startWithoutDock();
        selectTab(ALARM_TAB);
        // Waits until the alarm list's adapter has its cursor before the alarm is added.
        await(() -> ((CursorAdapter) alarms().getAdapter()).getCursor() != null);
        click("Add alarm");
        AlarmDialog keypad = open(AlarmDialog.class);
        // The keys 7, 3, 0, PM and OK enter 7:30 PM. The row later shows this as "7:30" "PM", and
        // the system alarm is set for 19:30.
        for (int key : new int[] { R.id.btn_seven, R.id.btn_three, R.id.btn_zero, R.id.btn_pm, R.id.btn_ok }) {
            keypad.findViewById(key).performClick();
        }
        // Hands the keypad's result to the home activity, as Android would when the keypad
        // finishes.
        returnResult(keypad);
        await(() -> alarms().getCount() == 1);
    }

    /** Long-presses the row and picks Edit or Delete. */
    private void longPressAndChoose(String choice) {
        // Calls the list's long-click listener as a long press on row 0 would, so the app starts
        // AlarmOptionsDialog for a result.
        alarms().getOnItemLongClickListener().onItemLongClick(alarms(), row(), 0, alarmId());
        AlarmOptionsDialog options = open(AlarmOptionsDialog.class);
        click(options.getWindow().getDecorView(), choice);
        returnResult(options);
    }

    /**
     * Builds the URI the same way AlarmReceiver does, so this DataSource compares equal to the one
     * the player was given.
     */
    private static DataSource track(long id) {
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
    }

    /** Lets the system alarm go off and returns the tone that then plays. */
    private static DataSource toneOf(ScheduledAlarm alarm) throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Registers media info for each track in StandInMediaStore, so the shadow player accepts
        // them as data sources. track[0] holds the track id as a Long.
        for (Object[] track : StandInMediaStore.TRACKS) {
            ShadowMediaPlayer.addMediaInfo(track((Long) track[0]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // AlarmReceiver creates one MediaPlayer for each broadcast, so players.get(0) is the one
        // this alarm made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        alarm.operation.send();
        // The broadcast is only queued by send; idle runs AlarmReceiver.onReceive on the main
        // looper.
        idle();
        ShadowMediaPlayer shadow = shadowOf(players.get(0));
        // STARTED shows that setDataSource, prepare and start all ran without an IOException.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        return shadow.getDataSource();
    }

    @Test
    public void keypadEnablesOnlyKeysThatKeepATime() {
        AlarmDialog keypad = Robolectric.setupActivity(AlarmDialog.class);
        assertFalse(keypad.findViewById(R.id.btn_zero).isEnabled());
        assertFalse(keypad.findViewById(R.id.btn_am).isEnabled());
        assertFalse(keypad.findViewById(R.id.btn_delete).isEnabled());
        keypad.findViewById(R.id.btn_one).performClick();
        assertFalse(keypad.findViewById(R.id.btn_six).isEnabled());
        assertTrue(keypad.findViewById(R.id.btn_zero).isEnabled());
        keypad.findViewById(R.id.btn_three).performClick();
        assertFalse(keypad.findViewById(R.id.btn_pm).isEnabled());
        keypad.findViewById(R.id.btn_delete).performClick();
        keypad.findViewById(R.id.btn_two).performClick();
        keypad.findViewById(R.id.btn_three).performClick();
        keypad.findViewById(R.id.btn_four).performClick();
        assertEquals("12:34", ((TextView) keypad.findViewById(R.id.tv_time)).getText().toString());
        assertFalse(keypad.findViewById(R.id.btn_five).isEnabled());
        assertFalse(keypad.findViewById(R.id.btn_ok).isEnabled());
        keypad.findViewById(R.id.btn_am).performClick();
        assertTrue(keypad.findViewById(R.id.btn_ok).isEnabled());
        assertFalse(keypad.findViewById(R.id.btn_pm).isEnabled());
        keypad.findViewById(R.id.btn_delete).performClick();
        assertEquals("--", ((TextView) keypad.findViewById(R.id.tv_am_pm)).getText().toString());
        keypad.findViewById(R.id.btn_delete).performClick();
        assertEquals("-1:23", ((TextView) keypad.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void addingSevenThirtyPmSetsARandomToneAlarmForNineteenThirty() throws Exception {
        addSevenThirtyPm();
        View row = row();
        assertEquals("New Alarm", text(row, R.id.tv_alarm_name));
        assertEquals("7:30", text(row, R.id.tv_alarm_time));
        assertEquals("PM", text(row, R.id.tv_alarm_am_pm));
        assertEquals("Random", text(row, R.id.tv_alarm_tone));
        assertTrue(((ToggleButton) row.findViewById(R.id.tbtn_alarm_on_off)).isChecked());
        // With no repeat days, AlarmUtil sets one one-time alarm.
        assertEquals(1, systemAlarms().getScheduledAlarms().size());
        Calendar time = at(systemAlarms().peekNextScheduledAlarm());
        assertEquals(19, time.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, time.get(Calendar.MINUTE));
        // AlarmUtil moves a time already past one day ahead, so the trigger is always in the
        // future.
        assertTrue(time.getTimeInMillis() > System.currentTimeMillis());

        // A random tone is stored as -1, and AlarmReceiver picks any of the three tracks, so any
        // of them passes.
        assertTrue(List.of(track(1), track(2), track(3)).contains(toneOf(systemAlarms().getNextScheduledAlarm())));
    }

    @Test
    public void editingStoresNameDaysToneAndSetsWeeklyAlarmsThatPlayTheTone() throws Exception {
        addSevenThirtyPm();
        longPressAndChoose("Edit");
        View edit = row();
        ((EditText) edit.findViewById(R.id.et_alarm_name)).setText("Wake up");
        // Monday and Friday each get a weekly alarm, which makes two.
        click(edit, R.id.btn_alarm_repeat_mo);
        click(edit, R.id.btn_alarm_repeat_fr);
        // Unchecking Random enables the tone spinner. Position 1 is shown as "Sunrise" and plays
        // as track 2.
        click(edit, R.id.cb_random_tone);
        Spinner tones = edit.findViewById(R.id.spnr_alarm_tone);
        assertTrue(tones.isEnabled());
        tones.setSelection(1);
        click(edit, "Save");
        await(() -> "Wake up".equals(text(row(), R.id.tv_alarm_name)));

        View row = row();
        // The spacing matches the text the app builds: two spaces after "Repeat:" and a space
        // after each day.
        assertEquals("Repeat:  MO FR ", text(row, R.id.tv_alarm_repeat));
        assertEquals("Sunrise", text(row, R.id.tv_alarm_tone));
        List<ScheduledAlarm> weekly = systemAlarms().getScheduledAlarms();
        assertEquals(2, weekly.size());
        for (ScheduledAlarm alarm : weekly) {
            // A weekly alarm repeats every INTERVAL_DAY * 7 because it is set with setRepeating.
            assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
            int day = at(alarm).get(Calendar.DAY_OF_WEEK);
            assertTrue(day == Calendar.MONDAY || day == Calendar.FRIDAY);
        }
        // Both weekly alarms carry the same tone extra, so firing one of them is enough.
        assertEquals(track(2), toneOf(weekly.get(0)));

        longPressAndChoose("Edit");
        edit = row();
        ((EditText) edit.findViewById(R.id.et_alarm_name)).setText("Not saved");
        // Cancel must leave the stored name as it was.
        click(edit, "Cancel");
        assertEquals("Wake up", text(row(), R.id.tv_alarm_name));
    }

    @Test
    public void theRowsToggleDisablesAndEnablesTheSystemAlarm() {
        addSevenThirtyPm();
        click(row(), R.id.tbtn_alarm_on_off);
        assertTrue(systemAlarms().getScheduledAlarms().isEmpty());
        Cursor alarm = home.getContentResolver().query(ContentUris.withAppendedId(Alarm.CONTENT_URI, alarmId()),
                null, null, null, null);
        alarm.moveToFirst();
        // The toggle writes ENABLED = 0 to the row as well as cancelling the system alarm.
        assertEquals(0, alarm.getInt(alarm.getColumnIndex(Alarm.ENABLED)));
        alarm.close();
        // Waits for the row to reload as unchecked, so the next click turns the alarm back on.
        await(() -> !((ToggleButton) row().findViewById(R.id.tbtn_alarm_on_off)).isChecked());

        click(row(), R.id.tbtn_alarm_on_off);
        assertEquals(1, systemAlarms().getScheduledAlarms().size());
    }

    @Test
    public void deletingRemovesTheRowAndItsSystemAlarm() {
        addSevenThirtyPm();
        longPressAndChoose("Delete");
        // Deleting removes the row and cancels every request code of that alarm.
        await(() -> alarms().getCount() == 0);
        assertTrue(systemAlarms().getScheduledAlarms().isEmpty());
    }
}
