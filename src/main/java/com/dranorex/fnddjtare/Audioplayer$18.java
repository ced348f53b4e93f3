package com.dranorex.fnddjtare;

/**
 * Used when no metadata is available. It follows the same steps as the metadata callback, with
 * blank fields and the description still taken from the item.
 */
final class Audioplayer$18 implements Runnable {
    final Audioplayer outer;
    final AudioItem item;


    Audioplayer$18(Audioplayer audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer.access$5300(outer);
        Audioplayer.access$5500(outer);
        outer.infoUri = item.uri;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer.access$5100(outer);
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
