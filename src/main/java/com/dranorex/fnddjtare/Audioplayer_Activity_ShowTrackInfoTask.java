/*
 * Runnable that closes dialog 3, resets and refreshes the activity's track info, then fills it
 * from the selected item with only title and path, marks it shown and opens dialog 2.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_Activity_ShowTrackInfoTask implements Runnable {
	final Audioplayer_Activity	mThis;
	final AudioItem	selectedTrack;
	
	Audioplayer_Activity_ShowTrackInfoTask(final Audioplayer_Activity activity, final AudioItem item) {
		mThis = activity;
		selectedTrack = item;
	}
	
	@Override
	public final void run() {
		// Close the loading dialog
		mThis.removeDialog(3);
		mThis.resetTrackInfo();
		mThis.refreshTrackInfo();
		mThis.infoTitle = selectedTrack.title;
		// This task receives no metadata, so artist, album, genre and comment are set to empty
		// strings.
		mThis.infoArtist = "";
		mThis.infoAlbum = "";
		mThis.infoGenre = "";
		mThis.infoComment = "";
		mThis.infoPath = selectedTrack.path;
		mThis.setTrackInfo();
		mThis.trackInfoShown = true;
		// Show the track info dialog
		mThis.showDialog(2);
	}
}
