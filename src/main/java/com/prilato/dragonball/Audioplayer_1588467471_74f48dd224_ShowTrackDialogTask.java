/*
 * Runnable for this player's no-lookup path. It closes the loading dialog, resets the dialog state
 * and refreshes now-playing. It then writes all six info fields from the item, pushes them with
 * refreshTrackFields and opens the track info dialog.
 */
package com.prilato.dragonball;

/**
 * Shows the info dialog with only the item's title and description. Artist, album, genre and
 * comment are blanked.
 */
final class Audioplayer_1588467471_74f48dd224_ShowTrackDialogTask implements Runnable
{
    final Audioplayer_1588467471_74f48dd224 activity;
    final AudioItem item;
    
    Audioplayer_1588467471_74f48dd224_ShowTrackDialogTask(final Audioplayer_1588467471_74f48dd224 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        Audioplayer_1588467471_74f48dd224.resetTrackState(this.activity);
        // Here now-playing is refreshed before the fields change. The lookup listener does it
        // after setting trackInfoShown.
        Audioplayer_1588467471_74f48dd224.updateNowPlaying(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        // The description is the only field besides the title taken from the item, and the comment
        // stays blank.
        this.activity.infoDescription = this.item.description;
        Audioplayer_1588467471_74f48dd224.refreshTrackFields(this.activity);
        // Set to true here just as on the lookup path.
        this.activity.trackInfoShown = true;
        // Shown last, after all fields are filled.
        this.activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
