/*
 * The failure task given to deliverLookup: it closes the loading dialog and shows a long toast,
 * leaving the info fields and trackInfoReady as they were.
 */
package com.prilato.dragonball;

import android.widget.Toast;

final class Audioplayer_1588467470_a0cbeca7f9_TrackInfoErrorTask implements Runnable {
    private final Audioplayer_1588467470_a0cbeca7f9 owner;

    Audioplayer_1588467470_a0cbeca7f9_TrackInfoErrorTask(Audioplayer_1588467470_a0cbeca7f9 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
    }
}
