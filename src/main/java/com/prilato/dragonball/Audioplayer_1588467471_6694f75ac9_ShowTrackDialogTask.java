/*
 * Runnable used when track info is shown without a lookup. It closes the loading dialog, resets
 * the owner's dialog state and refreshes now-playing. It then fills all six info fields from the
 * item alone, pushes them to the dialog and opens it.
 */
package com.prilato.dragonball;

/**
 * Fallback that opens the same info dialog without track details, showing only the item's title
 * and subtitle.
 */
final class Audioplayer_1588467471_6694f75ac9_ShowTrackDialogTask implements Runnable {
   final AudioItem item;
   final Audioplayer_1588467471_6694f75ac9 owner;

   Audioplayer_1588467471_6694f75ac9_ShowTrackDialogTask(Audioplayer_1588467471_6694f75ac9 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
      Audioplayer_1588467471_6694f75ac9.resetTrackState(this.owner);
      // Now-playing is refreshed here before any field is written. The lookup listener refreshes
      // it later, after the ready flag is set.
      Audioplayer_1588467471_6694f75ac9.updateNowPlaying(this.owner);
      this.owner.infoTitle = this.item.title;
      // All detail fields are blanked so nothing from a previous item carries over.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
      this.owner.infoNote = "";
      // The subtitle comes from the item's description, the same source the lookup listener uses.
      this.owner.infoSubtitle = this.item.description;
      Audioplayer_1588467471_6694f75ac9.refreshTrackFields(this.owner);
      // Set before showDialog, in the same place as on the lookup path.
      this.owner.infoReady = true;
      this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
   }
}
