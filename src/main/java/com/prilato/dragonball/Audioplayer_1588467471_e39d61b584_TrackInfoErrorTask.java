/*
 * Runnable for a lookup that does not deliver track info. It closes the loading dialog and shows a
 * long toast to the user.
 */
package com.prilato.dragonball;

import android.widget.Toast;

final class Audioplayer_1588467471_e39d61b584_TrackInfoErrorTask implements Runnable {
	
	final Audioplayer_1588467471_e39d61b584 owner;
	Audioplayer_1588467471_e39d61b584_TrackInfoErrorTask(Audioplayer_1588467471_e39d61b584 owner) {
		this.owner=owner;
	}
	
	@Override
	public final void run() {
		
		
        // On failure dialog 3 closes and only a toast is shown. Dialog 2 is never opened and
        // trackInfoReady is not touched.
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // The owner activity is the toast's Context, and the long duration keeps the message up
        // longer than the short one.
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        return;
	}
}
