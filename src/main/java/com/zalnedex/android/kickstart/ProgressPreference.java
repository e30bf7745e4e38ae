package com.zalnedex.android.kickstart;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * This class is used to have a progress bar show in the settings. The
 * inflated progress bar and its container are handed to the HomeActivity so
 * it can show the progress.
 */
public class ProgressPreference extends Preference {

	public ProgressPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With the progress_preference layout we get to specify the view.
	 */
	@Override
	protected View onCreateView(ViewGroup parent) {
		final LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the preference framework adds the returned view to the
		// parent itself.
		RelativeLayout rl = (RelativeLayout) layoutInflater.inflate(
				R.layout.progress_preference, parent, false);

		// register the progress views with the running HomeActivity, if any
		if (null != HomeActivity.theActivity) {
			HomeActivity.theActivity
					.setUpdateProgressBar((ProgressBar) rl
							.findViewById(R.id.pb_firmware_update));
			HomeActivity.theActivity.setProgressPreferenceView(rl
					.findViewById(R.id.rl_progress));
		}

		return rl;
	}
}
