/*
 * Lists the stored presets by name, in _id order, from a cursor the activity keeps open for its
 * whole life. A tap ends the activity with that row's id as the result. The cursor is closed only
 * in onDestroy.
 */
package com.zalnedex.android.kickstart;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.zalnedex.android.kickstart.model.Preset;

/**
 * Lists the presets by name. Choosing one returns its _id as the long extra HomeActivity.ID; back
 * returns RESULT_CANCELED.
 */
public class PresetListDialog extends ListActivity {

	/**
	 * The adapter reads rows from this cursor while the list is shown, so it must stay open until
	 * onDestroy.
	 */
	private Cursor presets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Presets");
		// The "_id" column must be in the projection because CursorAdapter requires a column of
		// that name.
		presets = getContentResolver().query(Preset.CONTENT_URI,
				new String[] { "_id", Preset.NAME }, null, null, "_id");
		setListAdapter(new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_1, presets,
				new String[] { Preset.NAME }, new int[] { android.R.id.text1 }, 0));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent resultIntent = new Intent();
		// CursorAdapter reports the row's _id as the item id, so this is the preset's id, not its
		// list position.
		resultIntent.putExtra(HomeActivity.ID, id);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Closed here because the adapter no longer needs the cursor.
		presets.close();
		super.onDestroy();
	}
}
