/*
 * Passes track-loader results to the activity: loaded data goes to loadMusicTrackData together
 * with the item given at construction, and an error message is kept only for the two codes tested
 * below.
 */
package com.dranorex.fnddjtare;

final class Audioplayer_1586187939_a9143d8823_TrackLoadCallback implements TrackLoader.LoadCallback{

      @Override
    public final void onLoaded(TrackData trackData) {
        outer.loadMusicTrackData(item, trackData);
    }

        @Override
    public final void onError(String message, int code) {
        // Any other code leaves trackLoadError as it was.
        if (code == TrackLoader.UNREADABLE ||
                code == TrackLoader.MISSING ) {
            outer.trackLoadError = message;
        }
    }

    private final Audioplayer_Activity outer;
    private final AudioItem item;

    Audioplayer_1586187939_a9143d8823_TrackLoadCallback(Audioplayer_Activity outer,
                              AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }
}
