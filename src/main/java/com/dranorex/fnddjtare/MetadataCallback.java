package com.dranorex.fnddjtare;

/**
 * Receives the tags of a track, or null when it has none.
 */
public interface MetadataCallback
{
    void onMetadata(TrackMetadata metadata);
}
