/*
 * The failure task that applyLookupResult gives to deliverLookup; it leaves the track fields and
 * trackInfoReady as they were and only reports the failure with a long toast.
 */
package com.prilato.dragonball;

import android.widget.Toast;

final class Audioplayer_1588467471_5af37c0bf5_TrackInfoErrorTask
    implements Runnable
{
    final Audioplayer_1588467471_5af37c0bf5 activity;
    
    Audioplayer_1588467471_5af37c0bf5_TrackInfoErrorTask(Audioplayer_1588467471_5af37c0bf5 audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // The progress dialog is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
