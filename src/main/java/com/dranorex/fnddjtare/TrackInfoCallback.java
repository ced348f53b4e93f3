package com.dranorex.fnddjtare;

final class TrackInfoCallback implements MetadataCallback {
	final Audioplayer_Activity activity;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_Activity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. Title and path always come from the
		// item, and only the tags come from the metadata.
		this.activity.removeDialog(3);
		this.activity.resetTrackInfo();
		this.activity.infoTitle = this.item.title;
		// Null metadata blanks the tags, so values from an earlier track are not shown.
		if (metadata != null) {
			this.activity.infoArtist = metadata.artist;
			this.activity.infoAlbum = metadata.album;
			this.activity.infoGenre = metadata.genre;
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
