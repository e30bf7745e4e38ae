/*
 * Collects a preset name and hands it back to the caller through the activity result.
 */
package com.zalnedex.android.kickstart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a preset name. Save returns it as the extra HomeActivity.PRESET_NAME.
 */
public class SavePresetDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Save preset");
		setContentView(R.layout.save_preset_dialog);
	}

	public void savePressed(View view) {
		EditText name = (EditText) findViewById(R.id.et_preset_name);
		Intent resultIntent = new Intent();
		// The text is returned as typed. An empty field gives an empty string, which nothing here
		// checks.
		resultIntent.putExtra(HomeActivity.PRESET_NAME, name.getText().toString());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	public void cancelPressed(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
