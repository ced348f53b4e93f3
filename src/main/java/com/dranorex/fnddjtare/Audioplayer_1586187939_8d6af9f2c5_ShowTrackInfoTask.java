package com.dranorex.fnddjtare;

/**
 * Fills in the track info from the audio item alone.
 */
final class Audioplayer_1586187939_8d6af9f2c5_ShowTrackInfoTask implements Runnable {
	final Audioplayer_Activity owner;
	final AudioItem val$listItem;
	
	Audioplayer_1586187939_8d6af9f2c5_ShowTrackInfoTask(
			Audioplayer_Activity par1,
			AudioItem par2)
	{
		owner = par1;
		val$listItem = par2;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
		// Unlike the metadata callback, this refresh runs before the fields are filled, so it
		// shows the reset state.
		owner.refreshTrackInfo();
		
		owner.infoTitle = val$listItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = val$listItem.path;
		owner.setTrackInfo();
		
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
