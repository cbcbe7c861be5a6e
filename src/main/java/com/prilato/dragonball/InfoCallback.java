/*
 * A single-method callback that a lookup calls with the resulting TrackInfo.
 */
package com.prilato.dragonball;

/**
 * Receives the track info of a finished lookup, on the main thread.
 */
public interface InfoCallback
{
    void onTrackInfo(TrackInfo info);
}
