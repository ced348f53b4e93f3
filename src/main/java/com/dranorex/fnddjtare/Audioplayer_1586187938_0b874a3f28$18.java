package com.dranorex.fnddjtare;

/**
 * Shows the info dialog using only the item's title and details.
 */
final class Audioplayer_1586187938_0b874a3f28$18 implements Runnable
{
    Audioplayer_1586187938_0b874a3f28$18(Audioplayer_1586187938_0b874a3f28 audioplayer1, AudioItem audioitem)
    {
        super();
        outer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1586187938_0b874a3f28.access$5300(outer);
        Audioplayer_1586187938_0b874a3f28.access$5500(outer);
        outer.infoTitle = item.title;
        // The other fields are cleared so values from a previously shown item do not remain.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoExtra = "";
        outer.infoDetails = item.details;
        Audioplayer_1586187938_0b874a3f28.access$5100(outer);
        outer.infoShown = true;
        outer.showDialog(2);
    }

    final Audioplayer_1586187938_0b874a3f28 outer;
    final AudioItem item;
}
