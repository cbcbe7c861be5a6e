/*
 * Success callback for one item's lookup on this player. Title and location come from the captured
 * item, while artist, genre and album come from the info or are blanked when it is null. After the
 * fields are pushed with refreshTrackFields, trackInfoReady is set and now-playing is refreshed.
 * The track info dialog then opens.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467471_e39d61b584_TrackInfoListener implements InfoCallback {
	
	final Audioplayer_1588467471_e39d61b584 owner;
	final AudioItem item;
	Audioplayer_1588467471_e39d61b584_TrackInfoListener(Audioplayer_1588467471_e39d61b584 owner, AudioItem item) {
		this.owner=owner;
		this.item=item;
	}
	

	@Override
	public final void onTrackInfo(TrackInfo info) {
		
        // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        
        // The reset precedes every field write, so the values below are this item's alone.
        Audioplayer_1588467471_e39d61b584.resetTrackState(owner);
        
        owner.infoTitle = this.item.title;
        // With null info, artist, genre and album become empty strings. The dialog then
        // shows only the item's title and location.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoGenre = info.genre;
            owner.infoAlbum = info.album;
        } else {
            owner.infoArtist = "";
            owner.infoGenre = "";
            owner.infoAlbum = "";
        }
        // The comment is cleared on both branches, since only artist, genre and album come from
        // the info.
        owner.infoComment = "";
        owner.infoLocation = this.item.location;
        Audioplayer_1588467471_e39d61b584.refreshTrackFields(owner);
        // Must be set before showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO), which is the call that reads these fields.
        owner.trackInfoReady = true;

        // Refreshed after the flag is set, whereas ShowTrackDialogTask refreshes now-playing
        // before filling the fields.
        Audioplayer_1588467471_e39d61b584.updateNowPlaying(owner);

        /* Show the track info dialog. */
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
        return;
    }
	

}
