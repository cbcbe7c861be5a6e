/*
 * An immutable holder of three tag strings, artist, album and genre, all set once by the
 * constructor.
 */
package com.prilato.dragonball;

/**
 * The tags read from a track's media.
 */
public class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
