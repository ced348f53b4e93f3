/*
 * Closes dialog 3 on the given activity and shows a long toast with the unable_to_get_track_info
 * message; because it touches dialogs and toasts, it must run on the UI thread.
 */
package com.dranorex.fnddjtare;

import android.widget.Toast;

final class Audioplayer_1586187939_a9143d8823_TrackInfoErrorTask implements Runnable {
     private final Audioplayer_Activity outer;

    Audioplayer_1586187939_a9143d8823_TrackInfoErrorTask(Audioplayer_Activity outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast toast =
                Toast.makeText(outer, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG);
        toast.show();
    }
}
