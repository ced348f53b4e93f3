package com.dranorex.fnddjtare;

/**
 * Fills in the track info from the loaded metadata.
 */
final class Audioplayer_1586187939_8d6af9f2c5$17 implements MetadataCallback {
	final Audioplayer_1586187939_8d6af9f2c5 owner;
	final AudioItem val$listItem;
	
	Audioplayer_1586187939_8d6af9f2c5$17(
			Audioplayer_1586187939_8d6af9f2c5 par1,
			AudioItem par2)
	{
		owner = par1;
		val$listItem = par2;
	}

	@Override
	public final void onMetadata(TrackMetadata metaData) {
    	owner.removeDialog(3);
    	
		// With null metadata, title, artist and album are set empty so nothing from the previous
		// track remains.
		owner.resetTrackInfo();
		
		owner.itemTitle = val$listItem.c;
		
		if (metaData != null) {
			owner.title = metaData.c;
			owner.artist = metaData.d;
			owner.album = metaData.e;
		} else {
			owner.title = "";
			owner.artist = "";
			owner.album = "";
		}
		
		owner.subtitle = "";
		owner.itemUrl = val$listItem.d;
		owner.setTrackInfo();
		
		// Set before refreshTrackInfo and showDialog(2), which come after it.
		owner.dialogReady = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
