package com.zalnedex.android.kickstart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Shows the playing song for the user to edit. Post hands the text to the Facebook app on the
 * phone as a plain-text share; the app's own sign-in and posting do the rest.
 */
public class FacebookActivity extends Activity {

	static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	private EditText songEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook);
		songEditText = (EditText) findViewById(R.id.et_song_information);
		songEditText.setText(getIntent().getStringExtra(HomeActivity.SONG_INFORMATION_EXTRA));
	}

	public void postPressed(View view) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, songEditText.getText().toString());
		share.setPackage(FACEBOOK_PACKAGE);
		try {
			startActivity(share);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "The Facebook app is not installed.", Toast.LENGTH_LONG).show();
			return;
		}
		setResult(RESULT_OK);
		finish();
	}

	public void cancelPressed(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
