/*
 * The failure task that handleLookupResult gives to deliverLookup; it leaves the info fields and
 * trackInfoReady untouched.
 */
package com.prilato.dragonball;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info is unavailable.
 */
final class Audioplayer_1588467470_30aec88118_TrackInfoErrorTask
    implements Runnable
{

    final Audioplayer_1588467470_30aec88118 outer;

    Audioplayer_1588467470_30aec88118_TrackInfoErrorTask(Audioplayer_1588467470_30aec88118 audioplayer)
    {
        outer = audioplayer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
