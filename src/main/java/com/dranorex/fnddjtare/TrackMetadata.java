/*
 * Three tag strings, fixed at construction, that Audioplayer_TrackInfoCallback copies into the
 * activity's info fields.
 */
package com.dranorex.fnddjtare;

/**
 * The tags of a track.
 */
public class TrackMetadata
{
    final String artist;
    final String album;
    final String genre;

    TrackMetadata(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
