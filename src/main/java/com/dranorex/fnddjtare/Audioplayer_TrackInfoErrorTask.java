/*
 * Runnable that closes dialog 3 and shows a long toast, with the activity as its context, saying
 * the track info could not be obtained.
 */
package com.dranorex.fnddjtare;

import android.widget.Toast;

final class Audioplayer_TrackInfoErrorTask implements Runnable {
    final Audioplayer_Activity outer;

    Audioplayer_TrackInfoErrorTask(Audioplayer_Activity audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
