package com.dranorex.fnddjtare;

/**
 * One track of a playlist: its title, the path or URI of its sound, and the description and track
 * type of the playlist arrays.
 */
public class AudioItem
{
    final String title;
    final String path;
    final String description;
    final String trackType;

    AudioItem(String title, String path, String description, String trackType)
    {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
