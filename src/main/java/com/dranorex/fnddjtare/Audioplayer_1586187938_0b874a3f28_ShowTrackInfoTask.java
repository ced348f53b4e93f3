/*
 * A Runnable that fills the activity's track-info fields from an AudioItem alone: title and path
 * come from the item, and artist, album, genre and comment are blank. It then marks the info as
 * shown, removes dialog 3 and shows dialog 2.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_1586187938_0b874a3f28_ShowTrackInfoTask implements Runnable
{
    Audioplayer_1586187938_0b874a3f28_ShowTrackInfoTask(Audioplayer_Activity audioplayer, AudioItem audioItem)
    {
        super();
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
        // setTrackInfo runs after every field is assigned, while refreshTrackInfo above runs
        // before the assignments.
        outer.setTrackInfo();
        outer.trackInfoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_Activity outer;
    final AudioItem item;
}
