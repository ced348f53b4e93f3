package com.dranorex.fnddjtare;

/**
 * The item calls of an audio cache, keyed by the URI of each file.
 */
public interface AudioCacheControl
{
    interface AudioCacheStatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemProgress(String key, int bytesCompleted);
    void setItemProgressStatus(String key, int bytesCompleted, CacheItem.Status status);
    void setItemStatus(String key, CacheItem.Status status);
    void setItemFlag(String key, boolean cached);
    String getCacheDirectory();
    CacheItem getItem(String key);
    boolean hasItem(String key);
}
