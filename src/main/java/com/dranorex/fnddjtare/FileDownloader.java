/*
 * Each start intent is handled in turn on one background worker, but onStartCommand sees every
 * intent first, on the main thread. This lets a CANCEL mark its URI in the shared cancelled set at
 * once. The copy loop of a running download checks that mark before each read, and a queued
 * download checks it when its turn comes. Every result goes out through
 * AudioCacheLoader.broadcastResult under the BROADCAST prefix.
 */
package com.dranorex.fnddjtare;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the extras of the request. CANCEL names a URI whose
 * running or queued download stops.
 */
public class FileDownloader extends IntentService
{
    static final String CANCEL_ACTION = "com.dranorex.fnddjtare.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.dranorex.fnddjtare.FileDownloader.broadcast.";
    private static final String EXTRA = "com.dranorex.fnddjtare.extra.";

    /**
     * Holds the URIs marked for cancelling. It is written on the main thread and read and cleared
     * on the worker thread, hence a concurrent set.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Marks the URI now, before this intent waits in the queue behind the download it should
        // stop.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        if (request == null)
            return;
        if (CANCEL_ACTION.equals(request.getAction()))
        {
            // Every download queued before this CANCEL has had its turn: the mark has nothing left to stop.
            cancelled.remove(request.getStringExtra(EXTRA + "FROM_URI"));
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            broadcast("DOWNLOADING", request);
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status but 200 becomes an IOException, so the catch deletes the file and sends
            // ERROR.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException(fromUri + ": HTTP " + connection.getResponseCode());
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so text/html; charset=utf-8
            // is checked as text/html.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
                throw new IOException(fromUri + ": unacceptable type " + type);
            // total is -1 when the server sends no length, and it is passed on unchanged.
            long total = connection.getContentLengthLong(), done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                // The mark is checked before every read. A download queued behind its CANCEL stops
                // before reading any data, and a running one stops within one 8192-byte chunk.
                for (int n; !cancelled.contains(fromUri) && (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            // remove both tests and clears the mark, so the later CANCEL intent finds nothing left
            // to remove; the partial file is then deleted.
            if (cancelled.remove(fromUri))
            {
                file.delete();
                broadcast("CANCELLED", request);
            }
            else
                broadcast("DOWNLOADED", request);
        }
        catch (IOException e)
        {
            file.delete();
            broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(String result, Intent request)
    {
        AudioCacheLoader.broadcastResult(this, BROADCAST + result, request);
    }
}
