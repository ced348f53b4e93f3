package com.dranorex.fnddjtare;

/**
 * Shows the details dialog with only the item's title and location, blanking the metadata fields.
 * Unlike the metadata callback, access$5500 runs here before trackDetailsShown is set.
 */
final class Audioplayer_1586187939_a9143d8823$18 implements Runnable {
   private final Audioplayer_1586187939_a9143d8823 outer;
   private final AudioItem item;

    Audioplayer_1586187939_a9143d8823$18(Audioplayer_1586187939_a9143d8823 arg0,
                             AudioItem item) {
        super();
        this.outer = arg0;
        this.item = item;
    }

   @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1586187939_a9143d8823.access$5300(outer);
        Audioplayer_1586187939_a9143d8823.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoTrackType = "";
        outer.infoFormat = "";
        outer.infoSize = "";
        outer.infoComment = "";
        outer.infoLocation = item.location;
        Audioplayer_1586187939_a9143d8823.access$5100(outer);
        outer.trackDetailsShown = true;
        outer.showDialog(2);
    }
}
