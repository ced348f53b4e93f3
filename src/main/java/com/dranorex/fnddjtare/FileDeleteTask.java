package com.dranorex.fnddjtare;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener on it whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteListener
    {
        void onResult(boolean success);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onResult(success);
    }
}
