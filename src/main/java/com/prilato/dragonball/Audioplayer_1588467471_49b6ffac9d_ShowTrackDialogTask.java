/*
 * Fills the info fields from the item alone, pushes them and opens the info dialog.
 */
package com.prilato.dragonball;

    /**
     * Shows dialog 2 with only title and location. Unlike the info callback, it updates the now-playing line
     * before the fields are filled.
     */
    final class Audioplayer_1588467471_49b6ffac9d_ShowTrackDialogTask implements Runnable {
        final Audioplayer_1588467471_49b6ffac9d owner;
        final AudioItem item;

        @Override
        public final void run() {
            owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
            Audioplayer_1588467471_49b6ffac9d.resetTrackState(owner);
            Audioplayer_1588467471_49b6ffac9d.updateNowPlaying(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            // The comment and the lookup fields are blanked, so values from an earlier track do
            // not show.
            owner.infoComment = "";
            owner.infoLocation = item.location;
            Audioplayer_1588467471_49b6ffac9d.refreshTrackFields(owner);
            // Set only after the fields are pushed, and before the dialog is shown.
            owner.trackInfoReady = true;
            owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
        }

        Audioplayer_1588467471_49b6ffac9d_ShowTrackDialogTask(Audioplayer_1588467471_49b6ffac9d owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }
