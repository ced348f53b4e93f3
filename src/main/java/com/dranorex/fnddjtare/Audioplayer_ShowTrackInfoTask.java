/*
 * Runnable that closes dialog 3 and fills the activity's track-info fields from the item's title
 * and path alone, blanking artist, album, genre and comment, then marks the info shown and opens
 * dialog 2.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_ShowTrackInfoTask implements Runnable {
    final Audioplayer_Activity outer;
    final AudioItem item;


    Audioplayer_ShowTrackInfoTask(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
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
