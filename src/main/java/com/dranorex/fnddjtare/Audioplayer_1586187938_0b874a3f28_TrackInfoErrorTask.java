/*
 * Drops dialog 3 and shows a long toast that the track info could not be had, leaving the
 * activity's info fields as they are.
 */
package com.dranorex.fnddjtare;

import android.widget.Toast;

final class Audioplayer_1586187938_0b874a3f28_TrackInfoErrorTask implements Runnable
{
    Audioplayer_1586187938_0b874a3f28_TrackInfoErrorTask(Audioplayer_Activity audioplayer)
    {
        super();
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_Activity outer;
}
