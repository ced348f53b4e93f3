/*
 * Works whether or not the cache file has a registered map: it edits the registered map in place,
 * or else reads the file, or else starts an empty map. It then sets the item's file name, cached
 * flag and DOWNLOADED status and writes the whole map back.
 */
package com.dranorex.fnddjtare;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, in its
 * registered cache if it has one, and reports SAVED or ERROR with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = request.getStringExtra("com.dranorex.fnddjtare.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.dranorex.fnddjtare.extra.KEY");
        String result = "ERROR";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
            {
                try
                {
                    cache = AudioCacheMap.readFrom(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // Only a missing file falls back to an empty map, which writeTo then creates;
                    // an unreadable file goes to the outer catch and reports ERROR.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Keeps only the last path segment, because AudioCacheMap resolves file names against
            // its own directory; e.g. PATH ending in audio_cache/audio_1f.mp3 stores audio_1f.mp3.
            cache.setFileName(key, new File(request.getStringExtra("com.dranorex.fnddjtare.extra.PATH")).getName());
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.writeTo(this, fileName);
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        AudioCacheLoader.broadcastResult(this, "com.dranorex.fnddjtare.AudioCacheUpdater.broadcast." + result, request);
    }
}
