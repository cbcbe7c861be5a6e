/*
 * Success callback for one item's lookup on this player. It fills the six info fields from the
 * captured item and the TrackInfo, pushes them to the dialog and sets trackInfoShown. It then
 * refreshes now-playing and opens the track info dialog. The loading dialog is removed first, and
 * the dialog state is reset before any field is written.
 */
package com.prilato.dragonball;

/**
 * Fills the activity's info fields for this item, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1588467471_74f48dd224_TrackInfoListener implements InfoCallback
{
    final Audioplayer_1588467471_74f48dd224 activity;
    final AudioItem item;
    
    Audioplayer_1588467471_74f48dd224_TrackInfoListener(final Audioplayer_1588467471_74f48dd224 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // The reset precedes the field writes, so the values set below belong to this item alone.
        Audioplayer_1588467471_74f48dd224.resetTrackState(this.activity);
        this.activity.infoTitle = this.item.title;
        // A null result leaves artist, album and genre blank instead of null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        // The comment is cleared on both branches, because TrackInfo supplies only artist, album
        // and genre here.
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1588467471_74f48dd224.refreshTrackFields(this.activity);
        this.activity.trackInfoShown = true;
        // Now-playing is refreshed after the flag, whereas ShowTrackDialogTask refreshes it before
        // writing any field.
        Audioplayer_1588467471_74f48dd224.updateNowPlaying(this.activity);
        // The dialog is shown only after every info field and the shown flag are set.
        this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
