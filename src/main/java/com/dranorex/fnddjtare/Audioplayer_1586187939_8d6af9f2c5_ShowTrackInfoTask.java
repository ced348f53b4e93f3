/*
 * Fills the owner's track info from the audio item alone: the title and path are copied, and the
 * artist, album, genre and comment are emptied. It removes dialog 3 first and marks the info shown
 * before showing dialog 2.
 */
package com.dranorex.fnddjtare;

/**
 * Fills in the track info from the audio item alone.
 */
final class Audioplayer_1586187939_8d6af9f2c5_ShowTrackInfoTask implements Runnable {
	final Audioplayer_Activity owner;
	final AudioItem listItem;
	
	Audioplayer_1586187939_8d6af9f2c5_ShowTrackInfoTask(
			Audioplayer_Activity owner,
			AudioItem listItem)
	{
		this.owner = owner;
		this.listItem = listItem;
	}

	@Override
	public final void run() {
    	owner.removeDialog(3);
    	owner.resetTrackInfo();
		owner.refreshTrackInfo();
		
		owner.infoTitle = listItem.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoPath = listItem.path;
		owner.setTrackInfo();
		
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
