package com.dranorex.fnddjtare;

/*
 * Listener for track loading results.
 */ final class Audioplayer_1586187938_0b874a3f28$16
  implements TrackLoader.LoadListener
{
    Audioplayer_1586187938_0b874a3f28$16 
            (Audioplayer_1586187938_0b874a3f28 audioplayer1, AudioItem audioitem)
    {
        outer = audioplayer1;
        item = audioitem;
    }
    
    @Override
    public final void onTrackLoaded(Track track)
    {
        // The loaded track is handed over together with the item this listener was created for.
        Audioplayer_1586187938_0b874a3f28.access$3300(outer, item, track);
    }

    @Override
    public final void onLoadError(String errorMsg, int flag)
    {
        // Only these result codes keep the message
        if (flag == -3
            || flag == -1)
        {
            // Other codes leave any earlier lastErrorMessage unchanged.
            outer.lastErrorMessage = errorMsg;
        }
    }
    
    final Audioplayer_1586187938_0b874a3f28 outer;
    final AudioItem item;
}
