/*
 * Runnable that swaps the activity's dialog 3 for the track-info dialog 2, filled only from the
 * item: title and path come from it, and artist, album, genre and comment are blank.
 */
package com.dranorex.fnddjtare;

final class ShowTrackInfoTask implements Runnable {
	final Audioplayer_Activity activity;
	final AudioItem item;

	ShowTrackInfoTask(Audioplayer_Activity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.refreshTrackInfo();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.setTrackInfo();
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}
