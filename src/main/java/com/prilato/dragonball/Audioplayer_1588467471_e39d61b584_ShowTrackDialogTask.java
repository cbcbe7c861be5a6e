/*
 * Runnable for this player's no-lookup path. It closes the loading dialog, resets dialog state and
 * refreshes now-playing. It then writes the six info fields from the item, pushes them and opens
 * the track info dialog.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467471_e39d61b584_ShowTrackDialogTask implements Runnable {
	final Audioplayer_1588467471_e39d61b584 owner;
	final AudioItem item;
	
	Audioplayer_1588467471_e39d61b584_ShowTrackDialogTask(Audioplayer_1588467471_e39d61b584 owner,AudioItem item) {
		 this.owner=owner;
		 this.item=item;
	
	}
	@Override
	public final void run() {
		/* Dismiss the getting-track-info dialog. */
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);

        Audioplayer_1588467471_e39d61b584.resetTrackState(owner);

        // Now-playing is refreshed before any field is written, whereas the lookup listener
        // refreshes it after setting trackInfoReady.
        Audioplayer_1588467471_e39d61b584.updateNowPlaying(owner);

        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoGenre = "";
        owner.infoAlbum = "";
        owner.infoComment = "";
        // Only title and location come from the item, and the other four fields are blanked.
        owner.infoLocation = item.location;
        Audioplayer_1588467471_e39d61b584.refreshTrackFields(owner);
        // Set after the fields are pushed and before the dialog is shown, matching the lookup
        // path.
        owner.trackInfoReady = true;
        /* Show the track info dialog. */
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
        return;
	}
}
