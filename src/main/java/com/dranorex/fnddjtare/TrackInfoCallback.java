package com.dranorex.fnddjtare;

final class TrackInfoCallback implements MetadataCallback {
	final Audioplayer_Activity activity;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_Activity paramAudioActivity, AudioItem paramAudioItem) {
		this.activity = paramAudioActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata paramTrackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown. Title and path always come from the
		// item, and only the tags come from the metadata.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.infoTitle = this.item.title;
		// Null metadata blanks the tags, so values from an earlier track are not shown.
		if (paramTrackMetadata != null) {
			this.activity.infoArtist = paramTrackMetadata.artist;
			this.activity.infoAlbum = paramTrackMetadata.album;
			this.activity.infoGenre = paramTrackMetadata.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.setTrackInfo();
		this.activity.trackInfoShown = true;
		this.activity.refreshTrackInfo();
		this.activity.showDialog(2);
	}
}
