package com.dranorex.fnddjtare;

/**
 * Fills in the track info from the loaded metadata.
 */
final class Audioplayer_1586187939_8d6af9f2c5_TrackInfoCallback implements MetadataCallback {
	final Audioplayer_Activity owner;
	final AudioItem listItem;
	
	Audioplayer_1586187939_8d6af9f2c5_TrackInfoCallback(
			Audioplayer_Activity owner,
			AudioItem listItem)
	{
		this.owner = owner;
		this.listItem = listItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metaData) {
    	owner.removeDialog(3);
    	
		// With null metadata, infoArtist, infoAlbum and infoGenre are set empty so nothing from the previous
		// track remains.
		owner.resetTrackInfo();
		
		owner.infoTitle = listItem.title;
		
		if (metaData != null) {
			owner.infoArtist = metaData.artist;
			owner.infoAlbum = metaData.album;
			owner.infoGenre = metaData.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		
		owner.infoComment = "";
		owner.infoPath = listItem.path;
		owner.setTrackInfo();
		
		// Set before refreshTrackInfo and showDialog(2), which come after it.
		owner.trackInfoShown = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
