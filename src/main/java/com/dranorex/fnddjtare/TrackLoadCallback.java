package com.dranorex.fnddjtare;

final class TrackLoadCallback implements TrackDataLoader.LoadCallback {
	final AudioActivity activity;
	final AudioItem item;

	TrackLoadCallback(AudioActivity paramAudioActivity, AudioItem paramAudioItem) {
		this.activity = paramAudioActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onLoaded(TrackData paramTrackData) {
		AudioActivity.access$3300(this.activity, this.item, paramTrackData);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 are stored in lastError; any other error code is dropped.
		if ((paramInt == -3) || (paramInt == -1))
		{
			this.activity.lastError = paramString;
		}
	}
}
