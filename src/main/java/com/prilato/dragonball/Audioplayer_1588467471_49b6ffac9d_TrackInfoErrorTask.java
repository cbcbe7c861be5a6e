/*
 * The failure task that handleLookupResult gives to deliverLookup; it does not touch the info
 * fields or trackInfoReady.
 */
package com.prilato.dragonball;

import android.widget.Toast;

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    final class Audioplayer_1588467471_49b6ffac9d_TrackInfoErrorTask implements Runnable {
        final Audioplayer_1588467471_49b6ffac9d owner;

        @Override
        public final void run() {
            owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audioplayer_1588467471_49b6ffac9d_TrackInfoErrorTask(Audioplayer_1588467471_49b6ffac9d owner) {
            this.owner = owner;
        }
    }
