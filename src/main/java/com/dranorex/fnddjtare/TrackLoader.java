/*
 * Every load runs as one task on a single shared background thread, so loads finish in the order
 * they were asked for. Each result is posted back through a Handler on the main looper. The error
 * path runs onError and then afterError in one posted task; a successful load runs neither of
 * them.
 */
package com.dranorex.fnddjtare;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads the sound of a track off the main thread and answers on the main thread: onLoaded with its
 * data, or onError with a message and a code (MISSING or UNREADABLE, whose message is shown, or
 * NO_TRACK), after which afterError runs.
 */
final class TrackLoader
{
    static final int MISSING = -1;
    static final int NO_TRACK = -2;
    static final int UNREADABLE = -3;

    interface LoadCallback
    {
        void onLoaded(TrackData trackData);
        void onError(String message, int code);
    }

    /**
     * One thread serves every load, so two loads never read at the same time.
     */
    static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private TrackLoader()
    {
    }

    static void load(Context context, AudioItem item, LoadCallback callback, Runnable afterError)
    {
        // The task keeps only the application context, not the one passed in.
        final Context appContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() ->
        {
            String message = "No sound for " + item.title;
            int code = NO_TRACK;
            if (item.path != null && !item.path.isEmpty())
            {
                try (InputStream in = appContext.getContentResolver().openInputStream(Uri.parse(item.path)))
                {
                    long length = 0;
                    byte[] buffer = new byte[8192];
                    // The stream is read to its end only to count its bytes; for example, 20000
                    // bytes read in 8192-byte chunks gives a length of 20000.
                    for (int n; (n = in.read(buffer)) > 0; )
                        length += n;
                    TrackData trackData = new TrackData(item.path, length);
                    main.post(() -> callback.onLoaded(trackData));
                    return;
                }
                catch (FileNotFoundException e)
                {
                    // FileNotFoundException is an IOException, so its catch must come first to
                    // give MISSING rather than UNREADABLE.
                    message = e.getMessage();
                    code = MISSING;
                }
                catch (IOException e)
                {
                    message = e.getMessage();
                    code = UNREADABLE;
                }
            }
            final String error = message;
            final int errorCode = code;
            main.post(() ->
            {
                callback.onError(error, errorCode);
                afterError.run();
            });
        });
    }
}
