package com.dranorex.fnddjtare;

/**
 * A loaded track: the URI it was read from and its size in bytes.
 */
public class TrackData
{
    final String path;
    final long length;

    TrackData(String path, long length)
    {
        this.path = path;
        this.length = length;
    }
}
