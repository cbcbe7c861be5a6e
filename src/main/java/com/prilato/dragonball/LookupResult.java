/*
 * Pairs a TrackInfo with an int status. isSuccess treats only status 0 as success and reads any
 * other value as a failure code.
 */
package com.prilato.dragonball;

/**
 * The outcome of one track-info lookup: the info, or the status code of the failure.
 */
public class LookupResult
{
    final TrackInfo info;
    /**
     * 0 when the lookup succeeded, otherwise one of AudioInfoLoader's status codes.
     */
    final int status;

    LookupResult(TrackInfo info, int status)
    {
        this.info = info;
        this.status = status;
    }

    boolean isSuccess()
    {
        return status == 0;
    }
}
