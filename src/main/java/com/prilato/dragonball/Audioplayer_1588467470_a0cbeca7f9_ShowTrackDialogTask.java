/*
 * Shows the track-info dialog for an item without a lookup, taking title and description from the
 * item and blanking artist, album, genre and notes.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467470_a0cbeca7f9_ShowTrackDialogTask implements Runnable {
    private final Audioplayer_1588467470_a0cbeca7f9 owner;
	private final AudioItem item;

    Audioplayer_1588467470_a0cbeca7f9_ShowTrackDialogTask(Audioplayer_1588467470_a0cbeca7f9 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }

    @Override
    public final void run() {
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
		owner.resetTrackState();
		// updateControls runs here before the fields are filled and before trackInfoReady is set,
		// unlike in the TrackInfoListener.
		owner.updateControls();
		owner.infoTitle	= item.title;
		owner.infoArtist	= "";
		owner.infoAlbum	= "";
		owner.infoGenre	= "";
		owner.infoNotes	= "";
		owner.infoDescription	= item.description;
		owner.refreshTrackFields();
		owner.trackInfoReady = true;
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }

}
