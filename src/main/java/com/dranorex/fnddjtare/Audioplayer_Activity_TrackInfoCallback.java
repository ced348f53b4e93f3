/*
 * Metadata callback that closes dialog 3 and fills the activity's track info with the selected
 * item's title and path plus artist, album and genre from the metadata, then refreshes it and
 * opens dialog 2.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_Activity_TrackInfoCallback implements MetadataCallback {
	final Audioplayer_Activity	mThis;
	final AudioItem	selectedTrack;
	
	Audioplayer_Activity_TrackInfoCallback(final Audioplayer_Activity activity, final AudioItem item) {
		mThis = activity;
		selectedTrack = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		// Close the loading dialog
		mThis.removeDialog(3);
		mThis.resetTrackInfo();
		mThis.infoTitle	= selectedTrack.title;
		// A null metadata still leads to the dialog, with artist, album and genre as empty
		// strings.
		if (metadata != null) {
			mThis.infoArtist		= metadata.artist;
			mThis.infoAlbum	= metadata.album;
			mThis.infoGenre = metadata.genre;
		} else {
			mThis.infoArtist		= "";
			mThis.infoAlbum	= "";
			mThis.infoGenre = "";
		}
		mThis.infoComment = "";
		mThis.infoPath = selectedTrack.path;
		mThis.setTrackInfo();
		mThis.trackInfoShown = true;
		mThis.refreshTrackInfo();
		// Show the track info dialog
		mThis.showDialog(2);
	}
}
