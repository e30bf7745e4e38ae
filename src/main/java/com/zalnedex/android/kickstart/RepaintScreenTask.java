package com.zalnedex.android.kickstart;

import android.util.Log;

/**
 * This class is here to handle the re-painting of the screen when we've
 * finished our connection stuff. It is OK to call from the background, but it
 * has to schedule the repaint on the UI thread.
 * 
 */
class RepaintScreenTask implements Runnable {

	public void run() {
		// run() may be called off the UI thread, so the dismiss and initializeView are posted to
		// it. HomeActivity.theActivity must be non-null when this runs.
		HomeActivity.theActivity.runOnUiThread(new Runnable() {

			public void run() {
	
				// hide the progress dialog
				if (null != HomeActivity.theActivity.pleaseWaitDialog
						&& HomeActivity.theActivity.pleaseWaitDialog.isShowing()) {
					HomeActivity.theActivity.pleaseWaitDialog.dismiss();
				}
	
				if (HomeActivity.debug) {
					Log.e("HomeActivity:",
							"We should be all connected by now...repaint the screen");
				}
				HomeActivity.theActivity.initializeView();
			}
		});
	}
}
