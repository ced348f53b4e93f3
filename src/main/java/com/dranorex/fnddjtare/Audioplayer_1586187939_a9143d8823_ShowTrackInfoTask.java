package com.dranorex.fnddjtare;

/**
 * Shows the details dialog with only the item's title and location, blanking the metadata fields.
 * Unlike the metadata callback, refreshTrackInfo runs here before trackInfoShown is set.
 */
final class Audioplayer_1586187939_a9143d8823_ShowTrackInfoTask implements Runnable {
   private final Audioplayer_Activity outer;
   private final AudioItem item;

    Audioplayer_1586187939_a9143d8823_ShowTrackInfoTask(Audioplayer_Activity outer,
                             AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

   @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.refreshTrackInfo();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.setTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }
}
