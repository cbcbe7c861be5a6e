/*
 * Callback that takes the looked-up details for one item and writes them into the player
 * activity's track fields. It then replaces the loading dialog with the track info dialog. The
 * activity and item are captured at construction, so title and path always come from the item that
 * was requested. Artist, album and genre come from the TrackInfo when it is present. The
 * activity's static helpers then clear state, refresh the display and prepare it, in that order.
 */
package com.prilato.dragonball;

/**
 * Fills the activity's track fields for one item once track info arrives.
 */
final class Audioplayer_1588467471_5af37c0bf5_TrackInfoListener
    implements InfoCallback
{
    final Audioplayer_1588467471_5af37c0bf5 activity;
    final AudioItem item;
    
    Audioplayer_1588467471_5af37c0bf5_TrackInfoListener(Audioplayer_1588467471_5af37c0bf5 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown.
        activity.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // The reset comes first, and then every track field from title through path is written
        // below, so none keeps a value from the prior item.
        Audioplayer_1588467471_5af37c0bf5.clearTrackState(activity);
        activity.title = item.title;
        // Without track info, artist, album and genre are blanked instead of keeping the previous
        // track's values.
        if (trackinfo != null)
        {
            activity.artist = trackinfo.artist;
            activity.album = trackinfo.album;
            activity.genre = trackinfo.genre;
        } else
        {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        // Lyrics are cleared on both branches, and this listener never fills them.
        activity.lyrics = "";
        activity.path = item.location;
        // By this point all six fields hold this item's values, so the refreshed display shows the
        // new track.
        Audioplayer_1588467471_5af37c0bf5.refreshTrackDisplay(activity);
        // The flag is set before prepareDisplay and showDialog run.
        activity.trackInfoReady = true;
        Audioplayer_1588467471_5af37c0bf5.prepareDisplay(activity);
        activity.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
