/*
 * Handles an item that has no lookup. It drops the loading dialog, resets the dialog state and
 * refreshes the now-playing line, then fills the fields from the item alone. It pushes the fields
 * and only then opens the info dialog.
 */
package com.prilato.dragonball;

/**
 * Opens the info dialog with only title and path known, clearing the other fields left by an
 * earlier lookup.
 */
final class Audioplayer_1588467470_30aec88118_ShowTrackDialogTask
    implements Runnable
{

    final Audioplayer_1588467470_30aec88118 outer;
    final AudioItem item;

    Audioplayer_1588467470_30aec88118_ShowTrackDialogTask(Audioplayer_1588467470_30aec88118 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Removing the loading dialog first leaves only the info dialog on screen.
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // Here updateNowPlaying runs before the fields are filled, unlike in the TrackInfoListener.
        Audioplayer_1588467470_30aec88118.resetTrackState(outer);
        Audioplayer_1588467470_30aec88118.updateNowPlaying(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDetails = "";
        outer.infoPath = item.location;
        Audioplayer_1588467470_30aec88118.refreshTrackFields(outer);
        // The flag is set only after refreshTrackFields, so anything that checks it finds the
        // fields already pushed.
        outer.trackInfoReady = true;
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
