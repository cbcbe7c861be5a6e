/*
 * Runnable for the no-lookup path of this player. It closes the loading dialog, resets dialog
 * state and refreshes now-playing. It then fills the six info fields, pushes them to the dialog,
 * sets showingTrackInfo and shows the track info dialog.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467471_80e7196b7e_ShowTrackDialogTask implements Runnable {
    final Audioplayer_1588467471_80e7196b7e owner;
    final AudioItem item;

    Audioplayer_1588467471_80e7196b7e_ShowTrackDialogTask(Audioplayer_1588467471_80e7196b7e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Gives the same fields as a null trackinfo in the TrackInfoListener: only title and location come
     * from the item, all others are empty. updateNowPlaying runs before any field is set.
     */
    @Override
    public final void run() {
        // The loading dialog goes before anything else, so it is gone even before the fields are
        // written.
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        Audioplayer_1588467471_80e7196b7e.resetTrackState(owner);
        Audioplayer_1588467471_80e7196b7e.updateNowPlaying(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1588467471_80e7196b7e.refreshTrackFields(owner);
        // Set after the fields are pushed and before showDialog, the same relative place as on the
        // lookup path.
        owner.showingTrackInfo = true;
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
