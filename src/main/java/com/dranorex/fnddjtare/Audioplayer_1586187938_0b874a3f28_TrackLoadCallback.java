package com.dranorex.fnddjtare;

/*
 * Listener for track loading results.
 */ final class Audioplayer_1586187938_0b874a3f28_TrackLoadCallback
  implements TrackLoader.LoadCallback
{
    Audioplayer_1586187938_0b874a3f28_TrackLoadCallback 
            (Audioplayer_Activity audioplayer, AudioItem audioItem)
    {
        outer = audioplayer;
        item = audioItem;
    }
    
    @Override
    public final void onLoaded(TrackData track)
    {
        // The loaded track is handed over together with the item this listener was created for.
        outer.loadMusicTrackData(item, track);
    }

    @Override
    public final void onError(String errorMsg, int code)
    {
        // Only these result codes keep the message
        if (code == TrackLoader.UNREADABLE
            || code == TrackLoader.MISSING)
        {
            // Other codes leave any earlier trackLoadError unchanged.
            outer.trackLoadError = errorMsg;
        }
    }
    
    final Audioplayer_Activity outer;
    final AudioItem item;
}
