/*
 * The success callback for a lookup: it fills the activity's fields from the captured item and the
 * result, pushes them, then updates the controls and shows the track-info dialog.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467470_a0cbeca7f9_TrackInfoListener implements InfoCallback {
    private final Audioplayer_1588467470_a0cbeca7f9 owner;
	private final AudioItem item;

    Audioplayer_1588467470_a0cbeca7f9_TrackInfoListener(Audioplayer_1588467470_a0cbeca7f9 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
		owner.resetTrackState();
		owner.infoTitle	= item.title;
		// A null result blanks artist, album and genre and does not fail, so the dialog still
		// opens.
		if (trackInfo != null) {
			owner.infoArtist	= trackInfo.artist;
			owner.infoAlbum	= trackInfo.album;
			owner.infoGenre	= trackInfo.genre;
		} else {
			owner.infoArtist	= "";
			owner.infoAlbum	= "";
			owner.infoGenre	= "";
		}
		// Notes are cleared on both branches.
		owner.infoNotes	= "";
		owner.infoDescription	= item.description;
		owner.refreshTrackFields();
		// Set before updateControls, so the controls see the info as ready.
		owner.trackInfoReady = true;
		owner.updateControls();
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
