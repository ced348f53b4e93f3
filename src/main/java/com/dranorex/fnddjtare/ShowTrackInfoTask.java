package com.dranorex.fnddjtare;

/**
 * Fills the info fields from the item alone and leaves artist, album, genre and note blank before
 * showing dialog 2.
 */
final class ShowTrackInfoTask implements Runnable {
	final AudioActivity activity;
	final AudioItem item;

	ShowTrackInfoTask(AudioActivity paramAudioActivity, AudioItem paramAudioItem) {
		this.activity = paramAudioActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		AudioActivity.access$5300(this.activity);
		AudioActivity.access$5500(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackGenre = "";
		this.activity.trackNote = "";
		this.activity.trackDuration = this.item.duration;
		AudioActivity.access$5100(this.activity);
		this.activity.infoReady = true;
		this.activity.showDialog(2);
	}
}
