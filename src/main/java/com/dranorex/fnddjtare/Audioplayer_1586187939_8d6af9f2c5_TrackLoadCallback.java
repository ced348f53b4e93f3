package com.dranorex.fnddjtare;

/**
 * Callback for loading the track of an audio item.
 */
final class Audioplayer_1586187939_8d6af9f2c5_TrackLoadCallback implements TrackLoader.LoadCallback {
	final Audioplayer_Activity owner;
	final AudioItem val$listItem;
	
	Audioplayer_1586187939_8d6af9f2c5_TrackLoadCallback(
			Audioplayer_Activity par1,
			AudioItem par2)
	{
		owner = par1;
		val$listItem = par2;
	}

	@Override
	public final void onLoaded(TrackData trackData) {
		// Load track metadata
		owner.loadMusicTrackData(
				val$listItem,
				trackData
		);
	}
	
	@Override
	public final void onError(
			String fileName,
			int loadError
	) {
		// Remember the file name for error codes -3 and -1
		if (loadError == -3 || loadError == -1) {
			owner.trackLoadError = fileName;
		}
	} // onError callback
}
