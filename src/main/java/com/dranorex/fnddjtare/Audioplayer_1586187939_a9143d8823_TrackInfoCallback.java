/*
 * Fills the activity's six info fields for one track from the tags read for it and then shows
 * dialog 2. Title and path always come from the captured item. Artist, album and genre come from
 * the metadata, and a null metadata gives empty strings for them. The new text is built before
 * showDialog(2), so dialog 2 is prepared with the fresh text rather than the previous track's.
 */
package com.dranorex.fnddjtare;

/**
 * Fills the track-details fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1586187939_a9143d8823_TrackInfoCallback implements MetadataCallback {
    private final Audioplayer_Activity outer;
    private final AudioItem item;

    Audioplayer_1586187939_a9143d8823_TrackInfoCallback(Audioplayer_Activity outer,
                              AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        // Clearing all six fields first means nothing from the previous track is left in any field
        // that is not set below.
        outer.resetTrackInfo();

        outer.infoTitle = item.title;
        if (metadata != null) {
            outer.infoArtist = metadata.artist;
            outer.infoAlbum = metadata.album;
            outer.infoGenre = metadata.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        // The comment is always cleared, whether or not metadata arrived.
        outer.infoComment = "";
        outer.infoPath = item.path;
        // This rebuilds trackInfoText from the fields just set, so it has to run after them.
        outer.setTrackInfo();
        outer.trackInfoShown = true;
        outer.refreshTrackInfo();
        outer.showDialog(2);
    }
}
