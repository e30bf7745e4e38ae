/*
 * Reads an alarm id and list position from the starting intent, then returns the user's choice to
 * the caller as a result intent whose command is edit or delete, and closes.
 */
package com.zalnedex.android.kickstart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class AlarmOptionsDialog extends Activity {

	public static final String COMMAND = "command";
	public static final String EDIT = "edit";
	public static final String DELETE = "delete";
	public static final String POSITION = "position";
	private long alarmId;
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_delete);
		
		// The starting intent must carry extras; a missing id or position defaults to -1.
		alarmId = getIntent().getExtras().getLong("id", -1);
		position = getIntent().getExtras().getInt(POSITION, -1);
	}

	public void editClicked(View v) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(COMMAND, EDIT);
		resultIntent.putExtra("id", alarmId);
		resultIntent.putExtra(POSITION, position);
		// When embedded in a parent activity, the result is set on the parent so the caller
		// receives it.
		if (getParent() == null) {
			setResult(RESULT_OK, resultIntent);
		} else {
			getParent().setResult(RESULT_OK, resultIntent);
		}
		finish();
	}
	
	/**
	 * Unlike edit, the delete result carries no position.
	 */
	public void deleteClicked(View v) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(COMMAND, DELETE);
		resultIntent.putExtra("id", alarmId);
		if (getParent() == null) {
			setResult(RESULT_OK, resultIntent);
		} else {
			getParent().setResult(RESULT_OK, resultIntent);
		}
		finish();
	}
}
