package com.dranorex.fnddjtare;

final class TrackInfoCallback implements MetadataCallback {
	final AudioActivity activity;
	final AudioItem item;

	TrackInfoCallback(AudioActivity paramAudioActivity, AudioItem paramAudioItem) {
		this.activity = paramAudioActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown. Title and duration always come from the
		// item, and only the tags come from the metadata.
		this.activity.removeDialog(3);
		AudioActivity.access$5300(this.activity);
		this.activity.trackTitle = this.item.title;
		// Null metadata blanks the tags, so values from an earlier track are not shown.
		if (paramTrackMetadata != null) {
			this.activity.trackArtist = paramTrackMetadata.artist;
			this.activity.trackAlbum = paramTrackMetadata.album;
			this.activity.trackGenre = paramTrackMetadata.genre;
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackGenre = "";
		}
		this.activity.trackNote = "";
		this.activity.trackDuration = this.item.duration;
		AudioActivity.access$5100(this.activity);
		this.activity.infoReady = true;
		AudioActivity.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
