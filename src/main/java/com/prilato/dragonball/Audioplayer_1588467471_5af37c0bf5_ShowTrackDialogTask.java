/*
 * Handles an item that has no lookup: it drops the loading dialog, resets the dialog state, fills
 * the fields from the item, pushes them and opens the info dialog.
 */
package com.prilato.dragonball;

/**
 * Shows the item with only its title and path, leaving the other track fields blank.
 */
final class Audioplayer_1588467471_5af37c0bf5_ShowTrackDialogTask
    implements Runnable
{
    final Audioplayer_1588467471_5af37c0bf5 activity;
    final AudioItem item;
    
    Audioplayer_1588467471_5af37c0bf5_ShowTrackDialogTask(Audioplayer_1588467471_5af37c0bf5 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        Audioplayer_1588467471_5af37c0bf5.clearTrackState(activity);
        // Unlike the track-info callback, prepareDisplay runs here before the fields are filled
        // and before trackInfoReady is set.
        Audioplayer_1588467471_5af37c0bf5.prepareDisplay(activity);
        activity.title = item.title;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        // Lyrics and the lookup fields are blanked, so values from an earlier track do not show.
        activity.lyrics = "";
        activity.path = item.location;
        Audioplayer_1588467471_5af37c0bf5.refreshTrackDisplay(activity);
        // Set only after refreshTrackDisplay has pushed the fields.
        activity.trackInfoReady = true;
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
