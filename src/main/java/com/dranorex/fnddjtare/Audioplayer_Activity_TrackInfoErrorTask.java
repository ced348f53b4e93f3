/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dranorex.fnddjtare;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorTask implements Runnable {
	final Audioplayer_Activity	mThis;
	Audioplayer_Activity_TrackInfoErrorTask(final Audioplayer_Activity activity) {
		mThis = activity;
	}
	
	@Override
	public final void run() {
		// Close the loading dialog
		mThis.removeDialog(3);
		Toast.makeText(mThis, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
