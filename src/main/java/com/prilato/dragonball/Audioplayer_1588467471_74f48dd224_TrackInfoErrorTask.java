/*
 * Runnable for a lookup that fails. It closes the loading dialog and shows a long toast, leaving
 * the info fields and trackInfoShown untouched.
 */
package com.prilato.dragonball;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that the track info could not be fetched.
 */
final class Audioplayer_1588467471_74f48dd224_TrackInfoErrorTask implements Runnable
{
    final Audioplayer_1588467471_74f48dd224 activity;
    
    Audioplayer_1588467471_74f48dd224_TrackInfoErrorTask(final Audioplayer_1588467471_74f48dd224 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // The activity serves as the toast's Context, and the long duration gives the message more
        // time on screen than the short one.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
