package com.dranorex.fnddjtare;

import android.app.IntentService;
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
        Intent intent = new Intent("com.dranorex.fnddjtare.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
