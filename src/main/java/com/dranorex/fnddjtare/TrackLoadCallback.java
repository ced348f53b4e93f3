package com.dranorex.fnddjtare;

final class TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_Activity activity;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_Activity paramAudioActivity, AudioItem paramAudioItem) {
		this.activity = paramAudioActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onLoaded(TrackData paramTrackData) {
		this.activity.loadMusicTrackData(this.item, paramTrackData);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 are stored in trackLoadError; any other error code is dropped.
		if ((paramInt == -3) || (paramInt == -1))
		{
			this.activity.trackLoadError = paramString;
		}
	}
}
