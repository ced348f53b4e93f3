package com.dranorex.fnddjtare;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one audio cache file, keyed by the URI of each downloaded file. Status changes go to
 * the status listener, and files that a merge deletes to the delete listener.
 */
public class AudioCacheMap
{
    public interface AudioCacheMapDeleteListener
    {
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheControl.AudioCacheStatusListener statusListener;
    AudioCacheMapDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    AudioCacheMap(int capacity, AudioCacheMapDeleteListener deleteListener)
    {
        this.items = new ConcurrentHashMap<>(Math.max(capacity, 1));
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the items of another cache. An item of both stays as it is here unless only the
     * other one is cached; where both are cached in different files, the other's file is deleted.
     */
    void merge(AudioCacheMap other)
    {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
        {
            final String key = entry.getKey();
            CacheItem mine = items.get(key), theirs = entry.getValue();
            if (mine == null || (theirs.cached && !mine.cached))
                items.put(key, theirs);
            else if (theirs.cached && !theirs.fileName.equals(mine.fileName))
            {
                final String path = new File(getDirectory(), theirs.fileName).getPath();
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                {
                    @Override
                    public void onResult(boolean success)
                    {
                        if (deleteListener != null)
                            deleteListener.onFileDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }

    boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    CacheItem.Status getStatus(String key)
    {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = item(key);
        if (item.status != status)
        {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    }

    boolean isCached(String key)
    {
        return getItem(key).cached;
    }

    void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    void setProgress(String key, int bytesCompleted)
    {
        item(key).progress = bytesCompleted;
    }

    void setProgress(String key, int bytesCompleted, CacheItem.Status status)
    {
        setProgress(key, bytesCompleted);
        setStatus(key, status);
    }

    String getFileName(String key)
    {
        return getItem(key).fileName;
    }

    void setFileName(String key, String fileName)
    {
        item(key).fileName = fileName;
    }

    /** A new name in the cache directory that keeps the extension of the key's file. */
    String generateFileName(String key)
    {
        String last = key.substring(key.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 5 ? last.substring(dot) : "";
        return "audio_" + Long.toHexString(System.nanoTime()) + extension;
    }

    /** The file of the key in the cache directory, or "" without one. */
    String getFilePath(String key)
    {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    /** Android points java.io.tmpdir at the app's own cache directory. */
    String getDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** Writes the items to the app-private file, one writer at a time. */
    synchronized void writeTo(Context context, String fileName) throws IOException
    {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("cached", item.cached)
                        .put("progress", item.progress).put("fileName", item.fileName));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            throw new IOException("Cannot write " + fileName, e);
        }
    }

    /** Throws FileNotFoundException for a missing file and IOException for an unreadable one. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException
    {
        try (InputStream in = context.openFileInput(fileName))
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(value.getString("status"));
                item.cached = value.getBoolean("cached");
                item.progress = value.getInt("progress");
                item.fileName = value.getString("fileName");
                cache.items.put(key, item);
            }
            return cache;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Unreadable " + fileName, e);
        }
    }
}
