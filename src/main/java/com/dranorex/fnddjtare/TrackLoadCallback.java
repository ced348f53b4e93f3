package com.dranorex.fnddjtare;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_Activity activity;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_Activity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackData trackData) {
		this.activity.loadMusicTrackData(this.item, trackData);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 are stored in trackLoadError; any other error code is dropped.
		if ((code == TrackLoader.UNREADABLE) || (code == TrackLoader.MISSING))
		{
			this.activity.trackLoadError = message;
		}
	}
}
