package com.dranorex.fnddjtare;

/**
 * Fills the track-details fields from loaded metadata, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1586187939_a9143d8823$17 implements MetadataCallback {
    private final Audioplayer_1586187939_a9143d8823 outer;
    private final AudioItem item;

    Audioplayer_1586187939_a9143d8823$17(Audioplayer_1586187939_a9143d8823 arg0,
                              AudioItem item) {
        super();
        this.outer = arg0;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.removeDialog(3);
        Audioplayer_1586187939_a9143d8823.access$5300(outer);

        outer.infoTitle = item.title;
        if (metadata != null) {
            outer.infoTrackType = metadata.trackType;
            outer.infoFormat = metadata.format;
            outer.infoSize = metadata.size;
        } else {
            outer.infoTrackType = "";
            outer.infoFormat = "";
            outer.infoSize = "";
        }
        // The comment is always cleared, whether or not metadata arrived.
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer_1586187939_a9143d8823.access$5100(outer);
        outer.trackDetailsShown = true;
        Audioplayer_1586187939_a9143d8823.access$5500(outer);
        outer.showDialog(2);
    }
}
