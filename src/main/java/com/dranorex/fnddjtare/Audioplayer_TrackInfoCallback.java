/*
 * Metadata callback for one AudioItem that closes dialog 3, rebuilds the activity's track-info
 * fields from the item's title and path plus the metadata's artist, album and genre, then marks
 * the info shown, refreshes it and opens dialog 2.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_TrackInfoCallback implements MetadataCallback {
    final Audioplayer_Activity outer;
    final AudioItem item;


    Audioplayer_TrackInfoCallback(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with the metadata fields set to empty strings
        // rather than left null.
        if (trackMetadata != null)
        {
            outer.infoArtist = trackMetadata.artist;
            outer.infoAlbum = trackMetadata.album;
            outer.infoGenre = trackMetadata.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.setTrackInfo();
        outer.trackInfoShown = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
