/*
 * Fills the owner's track fields from the item and the looked-up info, then configures and shows
 * the track-info dialog in place of the loading dialog.
 */
package com.prilato.dragonball;

final class TrackInfoListener implements InfoCallback
{
	final Audioplayer_1588467472_10573919c8 owner;
	final AudioItem item;

	TrackInfoListener(Audioplayer_1588467472_10573919c8 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
		owner.initTrackDialog();
		owner.trackTitle = item.title;
		// A null trackInfo leaves artist, album and genre as empty strings, and the comment is
		// always empty.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackGenre = trackInfo.genre;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.location;
		owner.configTrackDialog();
		owner.trackDialogShown = true;
		owner.updateSubtitles();
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
