/*
 * Each load() starts a fresh thread that checks the network for remote media, opens the media with
 * MediaMetadataRetriever and turns artist, album and genre into a TrackInfo. The listener always
 * hears exactly once through onLookupResult: status 0 with info on success. On failure, onStatus
 * is called first with a message and the same code.
 */
package com.prilato.dragonball;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever on a thread of its own, and answers the
 * listener from that thread.
 */
class AudioInfoLoader implements Runnable
{
    /**
     * The media could not be read.
     */
    static final int STATUS_UNREADABLE = -1;
    /**
     * The media is remote and there is no network.
     */
    static final int STATUS_NO_NETWORK = -3;

    interface ItemListener
    {
        void onLookupResult(LookupResult result);

        void onStatus(String message, int code);
    }

    private final AudioItem item;
    private final ItemListener listener;

    private AudioInfoLoader(AudioItem item, ItemListener listener)
    {
        this.item = item;
        this.listener = listener;
    }

    static void load(AudioItem item, ItemListener listener)
    {
        new Thread(new AudioInfoLoader(item, listener), "AudioInfoLoader").start();
    }

    @Override
    public void run()
    {
        // Also true for "https" locations; anything else is treated as a local path.
        boolean remote = item.location.startsWith("http");
        if (remote && !NetworkUtils.isNetworkAvailable())
        {
            fail("No network", STATUS_NO_NETWORK);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info;
        try
        {
            if (remote)
            {
                // Remote sources go through the URL overload with an empty header map.
                retriever.setDataSource(item.location, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(item.location);
            }
            info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
        }
        catch (RuntimeException e)
        {
            fail(String.valueOf(e.getMessage()), STATUS_UNREADABLE);
            return;
        }
        finally
        {
            // Release runs on every path, including the early return after a failure.
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // nothing more to free
            }
        }
        listener.onLookupResult(new LookupResult(info, 0));
    }

    private void fail(String message, int status)
    {
        listener.onStatus(message, status);
        listener.onLookupResult(new LookupResult(null, status));
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // A tag the media lacks becomes an empty string, so TrackInfo never gets null.
        return value == null ? "" : value;
    }
}
