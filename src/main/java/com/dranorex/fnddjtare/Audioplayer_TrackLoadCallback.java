/*
 * Load callback bound to one AudioItem that hands a loaded track, together with that item, to the
 * activity's loadMusicTrackData.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_TrackLoadCallback implements TrackLoader.LoadCallback {
    final Audioplayer_Activity outer;
    final AudioItem item;


    Audioplayer_TrackLoadCallback(Audioplayer_Activity audioplayer, AudioItem audioItem) {
        outer = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackData track)
    {
        outer.loadMusicTrackData(item, track);
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only UNREADABLE and MISSING record their message in trackLoadError; any other error code
        // is dropped.
        if (errorCode == TrackLoader.UNREADABLE || errorCode == TrackLoader.MISSING)
            outer.trackLoadError = message;
    }
}
