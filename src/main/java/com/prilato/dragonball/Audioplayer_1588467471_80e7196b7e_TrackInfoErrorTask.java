/*
 * Runnable for a failed lookup. It closes the loading dialog and shows a long toast, while the
 * info fields and showingTrackInfo stay as they were.
 */
package com.prilato.dragonball;

import android.widget.Toast;

final class Audioplayer_1588467471_80e7196b7e_TrackInfoErrorTask implements Runnable {
    /**
     * The player serves both as the target of removeDialog and as the toast's Context.
     */
    final Audioplayer_1588467471_80e7196b7e owner;

    Audioplayer_1588467471_80e7196b7e_TrackInfoErrorTask(Audioplayer_1588467471_80e7196b7e owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // Dialog 3 is removed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
