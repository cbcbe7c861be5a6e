/*
 * Holds one track as four final fields set once by the constructor. The player compares type with
 * TYPE_STREAM to skip reading tags, and uses location as the cache key.
 */
package com.prilato.dragonball;

/**
 * One track of a playlist: its title, where it is played from, its description and its type.
 */
public class AudioItem
{
    /**
     * The track type whose media has no tags to read.
     */
    static final String TYPE_STREAM = "stream";

    final String title;
    final String location;
    final String description;
    final String type;

    AudioItem(String title, String location, String description, String type)
    {
        this.title = title;
        this.location = location;
        this.description = description;
        this.type = type;
    }
}
