package com.prilato.dragonball;

final class ShowTrackDialogTask implements Runnable
{
	final Audioplayer_1588467472_10573919c8 owner;
	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1588467472_10573919c8 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	/**
	 * The same as TrackInfoListener but without looking up info: artist, album, genre and
	 * comment are always empty.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
		owner.initTrackDialog();
		owner.updateSubtitles();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackLocation = item.location;
		owner.configTrackDialog();
		owner.trackDialogShown = true;
		owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
	}
}
