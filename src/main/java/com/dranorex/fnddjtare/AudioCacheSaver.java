/*
 * Fetches the map from AudioCacheService's registry and serializes it with AudioCacheMap.writeTo
 * on the IntentService worker thread, answering through AudioCacheLoader's shared broadcastResult
 * helper.
 */
package com.dranorex.fnddjtare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that app-private file and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = request.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
        // Starts as ERROR, so a name with no registered cache and a failed write both report
        // ERROR; only a completed writeTo turns it into SAVED.
        String result = "ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try
        {
            if (cache != null)
            {
                cache.writeTo(this, fileName);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        AudioCacheLoader.broadcastResult(this, "com.dranorex.fnddjtare.AudioCacheSaver.broadcast." + result, request);
    }
}
