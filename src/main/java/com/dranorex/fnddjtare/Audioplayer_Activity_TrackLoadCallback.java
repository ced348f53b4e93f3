/*
 * Load callback for one track: a successful load hands the item and its loaded data to the
 * activity's loadMusicTrackData, while an error may only record its message.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_Activity_TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_Activity	mThis;
	final AudioItem	selectedTrack;
	
	Audioplayer_Activity_TrackLoadCallback(final Audioplayer_Activity activity, final AudioItem item) {
		mThis = activity;
		selectedTrack = item;
	}
	
	@Override
	public final void onLoaded(final TrackData trackLoaded) {
		mThis.loadMusicTrackData(selectedTrack, trackLoaded);
	}
	
	@Override
	public final void onError(final String message, final int error) {
		// Only the error codes -3 and -1 keep their message
		if (error == TrackLoader.UNREADABLE || error == TrackLoader.MISSING) {
			// Any other error code leaves trackLoadError unchanged, so an earlier message stays in
			// place.
			mThis.trackLoadError = message;
		}
	}
}
