/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message, leaving the track info fields untouched.
 */
package com.dranorex.fnddjtare;

import android.widget.Toast;

/**
 * Unable to load track info
 */
final class Audioplayer_1586187939_8d6af9f2c5_TrackInfoErrorTask implements Runnable {
	final Audioplayer_Activity owner;
	
	Audioplayer_1586187939_8d6af9f2c5_TrackInfoErrorTask(Audioplayer_Activity owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
		).show();
	}
}
