/*
 * Binds alarm rows from a cursor into list items, showing the row at expandedPosition in an
 * editable layout and every other row in a compact summary layout. getViewTypeCount and
 * getItemViewType tell the list there are two layouts, so a recycled view is only reused for a row
 * of the same kind. newView and bindView both compare the cursor position with expandedPosition
 * and then pick the layout and the matching populate method. Both populate methods format the time
 * with setTime and resolve tone ids against the cursor of the media adapter passed in by the
 * caller. The widget fields hold the views of the most recently bound expanded row.
 */
package com.zalnedex.android.kickstart.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.MediaStore;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalnedex.android.kickstart.R;

public class AlarmCursorAdapter extends ResourceCursorAdapter {
    /**
     * -1 matches no cursor position, so every row uses the compact layout until a position is set.
     */
    private int expandedPosition = -1;
    /**
     * Backs the tone spinner in the expanded row, and its cursor is scanned for titles in compact
     * rows. The code reads its "_id" and MediaStore title columns by name.
     */
    private SimpleCursorAdapter mediaAdapter;

    /**
     * These fields are overwritten on each populateEditView call and then point at the widgets of
     * the last expanded row bound. setRepeatButtonStatus reads the day buttons from them instead
     * of from a view parameter.
     */
    private TextView alarmTimeTextView;
    private TextView amPmTextView;
    private EditText alarmNameEditText;
    private Spinner mediaSpinner;
    private Button sundayButton;
    private Button mondayButton;
    private Button tuesdayButton;
    private Button wednesdayButton;
    private Button thursdayButton;
    private Button fridayButton;
    private Button saturdayButton;
    private ToggleButton onOffToggleButton;
    private CheckBox randomCheckBox;

    public int getExpandedPosition() {
        return expandedPosition;
    }

    /**
     * Setting the position does not rebind or re-inflate any view by itself. Rows only change
     * layout the next time the list asks for views again.
     */
    public void setExpandedPosition(int expandedPosition) {
        this.expandedPosition = expandedPosition;
    }

    public AlarmCursorAdapter(Context context, int layout, Cursor c, boolean autoRequery, SimpleCursorAdapter mediaAdapter) {
        super(context, layout, c, autoRequery);
        this.mediaAdapter = mediaAdapter;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the expanded row and type 0 marks the others. Values must stay below
        // getViewTypeCount, which is 2.
        return (position == expandedPosition) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        View view;
        // The adapter moves the cursor to the row being created, so its position is the list
        // position compared against expandedPosition.
        if(cursor.getPosition() == expandedPosition) {
            view = li.inflate(R.layout.alarm_edit_item, parent, false);
        } else {
            view = li.inflate(R.layout.alarm_item, parent, false);
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if(cursor.getPosition() == expandedPosition) {
            populateEditView(view, cursor);
        } else {
            populateNormalView(view, cursor);
        }

    }

    private void populateEditView(View view, Cursor cursor) {
        alarmTimeTextView = (TextView) view.findViewById(R.id.tv_alarm_time);
        amPmTextView = (TextView) view.findViewById(R.id.tv_alarm_am_pm);
        alarmNameEditText = (EditText) view.findViewById(R.id.et_alarm_name);
        mediaSpinner = (Spinner) view.findViewById(R.id.spnr_alarm_tone);
        sundayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_su);
        mondayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_mo);
        tuesdayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_tu);
        wednesdayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_we);
        thursdayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_th);
        fridayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_fr);
        saturdayButton = (Button) view.findViewById(R.id.btn_alarm_repeat_sa);
        onOffToggleButton = (ToggleButton) view.findViewById(R.id.tbtn_alarm_on_off);
        randomCheckBox = (CheckBox) view.findViewById(R.id.cb_random_tone);

        // Columns are looked up by name on every bind, so the cursor must contain "name", "hour",
        // "minute", "repeatType", "enabled" and "tone".
        alarmNameEditText.setText(cursor.getString(cursor.getColumnIndex("name")));
        setTime(alarmTimeTextView, amPmTextView, cursor);
        // This must run after the day buttons are assigned above, because setRepeatButtonStatus
        // works on those fields.
        setRepeatButtonStatus(cursor.getString(cursor.getColumnIndex("repeatType")));

        if(1 == cursor.getInt(cursor.getColumnIndex("enabled"))) {
            onOffToggleButton.setChecked(true);
        } else {
            onOffToggleButton.setChecked(false);
        }

        // The same media adapter is attached to the spinner of whichever row is expanded, and the
        // drop-down layout is set again on each bind.
        mediaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mediaSpinner.setAdapter(mediaAdapter);
        // Set the media accordingly; "-1" means a random tone
        String mediaId = cursor.getString(cursor.getColumnIndex("tone"));
        // A random tone checks the box and disables the spinner. The spinner's selection is left
        // as it was.
        if("-1".equals(mediaId)) {
            randomCheckBox.setChecked(true);
            mediaSpinner.setEnabled(false);
        } else {
            randomCheckBox.setChecked(false);
            mediaSpinner.setEnabled(true);
            // The tone string is parsed as a media row id and compared with each spinner item id.
            // The loop does not stop at a match, so if ids repeat, the last matching position is
            // selected.
            long dbId = Long.parseLong(mediaId);
            for(int i = 0; i < mediaSpinner.getCount(); i++) {
                if(dbId == mediaSpinner.getItemIdAtPosition(i)) {
                    mediaSpinner.setSelection(i);
                }
            }
        }
    }

    /**
     * Matches day codes by substring, so the order and separators don't matter. For example,
     * "MO,WE,FR" turns on Monday, Wednesday and Friday and turns the other four off. A null string
     * leaves all seven buttons in whatever state they already had.
     */
    private void setRepeatButtonStatus(String repeat) {
        if(repeat != null) {
            if(repeat.contains("SU")) {
                turnButtonOn(sundayButton);
            } else {
                turnButtonOff(sundayButton);
            }

            if(repeat.contains("MO")) {
                turnButtonOn(mondayButton);
            } else {
                turnButtonOff(mondayButton);
            }

            if(repeat.contains("TU")) {
                turnButtonOn(tuesdayButton);
            } else {
                turnButtonOff(tuesdayButton);
            }

            if(repeat.contains("WE")) {
                turnButtonOn(wednesdayButton);
            } else {
                turnButtonOff(wednesdayButton);
            }

            if(repeat.contains("TH")) {
                turnButtonOn(thursdayButton);
            } else {
                turnButtonOff(thursdayButton);
            }

            if(repeat.contains("FR")) {
                turnButtonOn(fridayButton);
            } else {
                turnButtonOff(fridayButton);
            }

            if(repeat.contains("SA")) {
                turnButtonOn(saturdayButton);
            } else {
                turnButtonOff(saturdayButton);
            }
        }
    }

    /**
     * The tag records the on or off state as a string on the button itself, alongside the colour
     * change.
     */
    private void turnButtonOn(Button button) {
        // An opaque ARGB colour marks a selected day, and white marks an unselected one.
        button.setTextColor(0xFF00CC00);
        button.setTag("ON");
    }

    private void turnButtonOff(Button button) {
        button.setTextColor(Color.WHITE);
        button.setTag("OFF");
    }

    /**
     * Uses local lookups rather than the widget fields, so binding compact rows never disturbs the
     * references held for the expanded row.
     */
    private void populateNormalView(View view, Cursor cursor) {
        TextView nameTextView = (TextView) view.findViewById(R.id.tv_alarm_name);
        nameTextView.setText(cursor.getString(cursor.getColumnIndex("name")));

        TextView timeTextView = (TextView) view.findViewById(R.id.tv_alarm_time);
        TextView amPmTextView = (TextView) view.findViewById(R.id.tv_alarm_am_pm);
        setTime(timeTextView, amPmTextView, cursor);

        ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.tbtn_alarm_on_off);
        // Reset before the check because a recycled view may still be showing the previous row's
        // checked state.
        toggleButton.setChecked(false);

        if(1 == cursor.getInt(cursor.getColumnIndex("enabled"))) {
            toggleButton.setChecked(true);
        }

        TextView toneTextView = (TextView) view.findViewById(R.id.tv_alarm_tone);
        // The tone is parsed as a long, and -1 keeps the label "Random". Otherwise every row of
        // the media cursor is scanned, which moves that shared cursor's position, and the title of
        // the last row whose _id matches is used. If no row matches, the label stays "Random".
        long toneId = Long.parseLong(cursor.getString(cursor.getColumnIndex("tone")));
        String tone = "Random";
        if(toneId != -1) {
            Cursor c = mediaAdapter.getCursor();

            if(c.moveToFirst()) {
                do {
                    long cursorId = c.getLong(c.getColumnIndex("_id"));
                    if(cursorId == toneId) {
                        tone = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    }
                } while(c.moveToNext());
            }
        }
        toneTextView.setText(tone);

        TextView repeatTextView = (TextView) view.findViewById(R.id.tv_alarm_repeat);
        StringBuffer buff = new StringBuffer();
        buff.append("Repeat:  ");
        String repeat = cursor.getString(cursor.getColumnIndex("repeatType"));
        // A null or empty repeat value shows "Repeat:  None". Otherwise the stored string is shown
        // as is, for example "Repeat:  MO,WE".
        if(repeat == null || "".equals(repeat)) {
            repeat = "None";
        }
        buff.append(repeat);
        repeatTextView.setText(buff.toString());

        // The row's _id is stored as a Long tag on the compact view only; expanded views get no
        // tag here.
        view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
    }

    /**
     * Converts a 24-hour value to 12-hour text. AM/PM is decided before the hour is changed. For
     * example, hour 0 minute 5 gives "12:05" AM, hour 12 stays "12" PM, and hour 13 minute 30
     * gives "1:30" PM. Minutes under 10 get a leading zero.
     */
    private void setTime(TextView timeTextView, TextView amPmTextView, Cursor cursor) {
        int hour = cursor.getInt(cursor.getColumnIndex("hour"));
        int minute = cursor.getInt(cursor.getColumnIndex("minute"));

        String am_pm = "AM";
        if(hour >= 12) {
            am_pm = "PM";
        }
        if(hour == 0) {
            hour = 12;
        }
        if(hour > 12) {
            hour = hour - 12;
        }
        amPmTextView.setText(am_pm);

        StringBuffer buff = new StringBuffer();
        buff.append(hour);
        buff.append(":");
        if(minute < 10) {
            buff.append("0");
        }
        buff.append(minute);

        timeTextView.setText(buff.toString());
    }
}
