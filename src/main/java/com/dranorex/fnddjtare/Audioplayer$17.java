package com.dranorex.fnddjtare;

final class Audioplayer$17 implements MetadataCallback {
    final Audioplayer outer;
    final AudioItem item;


    Audioplayer$17(Audioplayer audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    /**
     * Clears dialog 3, fills the info fields from the metadata and the item, then shows dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata)
    {
        outer.removeDialog(3);
        Audioplayer.access$5300(outer);
        outer.infoUri = item.uri;
        // Without metadata the fields are blanked so the dialog does not show the previous track's
        // values.
        if (trackMetadata != null)
        {
            outer.infoTitle = trackMetadata.title;
            outer.infoArtist = trackMetadata.artist;
            outer.infoAlbum = trackMetadata.album;
        } else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer.access$5100(outer);
        // Set before showDialog(2) so the dialog is built from ready data.
        outer.infoReady = true;
        Audioplayer.access$5500(outer);
        outer.showDialog(2);
    }
}
