package com.dranorex.fnddjtare;

/*
 * Listener for track info for a play-list item
 */ final class Audioplayer_1586187938_0b874a3f28$17
        implements TrackInfoListener
{
    Audioplayer_1586187938_0b874a3f28$17 
            (Audioplayer_1586187938_0b874a3f28 audioplayer1,
            AudioItem audioitem)
    {
        outer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1586187938_0b874a3f28.access$5300(outer);
        // The title and details always come from the item.
        outer.infoTitle = item.title;
        if (trackinfo != null)
        { // Track info sent back
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        }
        else
        {
            // With no track info, artist, album and genre are set to empty strings, so values from
            // a previous item are not shown.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoExtra = "";
        outer.infoDetails = item.details;
        Audioplayer_1586187938_0b874a3f28.access$5100(outer);
        // infoShown is set before the dialog is requested.
        outer.infoShown = true;
        Audioplayer_1586187938_0b874a3f28.access$5500(outer);
        outer.showDialog(2);
    }

    final Audioplayer_1586187938_0b874a3f28 outer;
    final AudioItem item;
}
