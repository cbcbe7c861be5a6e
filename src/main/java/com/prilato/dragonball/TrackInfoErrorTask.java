/*
 * Runnable that closes the loading-info dialog and shows a long toast saying the track info could
 * not be obtained.
 */
package com.prilato.dragonball;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audioplayer_1588467472_10573919c8 owner;

	TrackInfoErrorTask(Audioplayer_1588467472_10573919c8 owner)
	{
		this.owner = owner;
	}
	@Override
	public final void run()
	{
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
