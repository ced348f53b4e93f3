package com.dranorex.fnddjtare;

/**
 * The state of one file of the audio cache: its status, whether it is cached, the bytes done and
 * the name of its file in the cache directory.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean cached;
    int progress;
    String fileName = "";

    static CacheItem empty()
    {
        return new CacheItem();
    }
}
