package com.dranorex.fnddjtare;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers its cache under that name and reports
 * LOADED, FILE_NOT_FOUND or ERROR, handing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /** Reports a result of one of the cache services, with the extras of its request. */
    static void broadcastResult(Context context, String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String fileName = request.getStringExtra("com.dranorex.fnddjtare.extra.FILENAME");
        String result = "LOADED";
        try
        {
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(this, fileName));
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        broadcastResult(this, "com.dranorex.fnddjtare.AudioCacheLoader.broadcast." + result, request);
    }
}
