package com.dranorex.fnddjtare;

/**
 * Callback for loading the track of an audio item.
 */
final class Audioplayer_1586187939_8d6af9f2c5_TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_Activity owner;
	final AudioItem listItem;
	
	Audioplayer_1586187939_8d6af9f2c5_TrackLoadCallback(
			Audioplayer_Activity owner,
			AudioItem listItem)
	{
		this.owner = owner;
		this.listItem = listItem;
	}

	@Override
	public final void onLoaded(TrackData trackData) {
		// Load track metadata
		owner.loadMusicTrackData(
				listItem,
				trackData
		);
	}
	
	@Override
	public final void onError(
			String message,
			int loadError
	) {
		// Remember the message for error codes -3 and -1
		if (loadError == TrackLoader.UNREADABLE || loadError == TrackLoader.MISSING) {
			owner.trackLoadError = message;
		}
	} // onError callback
}
