/*
 * Success callback for one item's lookup on this player. It writes all six info fields: title and
 * subtitle from the captured item, and artist, album and genre from the TrackInfo or blank when it
 * is null. The note is always blank. It then refreshes the dialog fields, sets infoReady,
 * refreshes now-playing and shows the track info dialog.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467471_6694f75ac9_TrackInfoListener implements InfoCallback {
   final AudioItem item;
   final Audioplayer_1588467471_6694f75ac9 owner;

   Audioplayer_1588467471_6694f75ac9_TrackInfoListener(Audioplayer_1588467471_6694f75ac9 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // Dialog 3 is removed before the fields are filled.
      this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
      // The reset runs once per result, before any field is written.
      Audioplayer_1588467471_6694f75ac9.resetTrackState(this.owner);
      this.owner.infoTitle = this.item.title;
      // With no track info, the three fields are blanked rather than keeping values from an
      // earlier item.
      if(trackInfo != null) {
         this.owner.infoArtist = trackInfo.artist;
         this.owner.infoAlbum = trackInfo.album;
         this.owner.infoGenre = trackInfo.genre;
      } else {
         this.owner.infoArtist = "";
         this.owner.infoAlbum = "";
         this.owner.infoGenre = "";
      }

      // The note is blanked on both branches, since only artist, album and genre are taken from
      // TrackInfo.
      this.owner.infoNote = "";
      this.owner.infoSubtitle = this.item.description;
      Audioplayer_1588467471_6694f75ac9.refreshTrackFields(this.owner);
      // infoReady is set before showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO), so the dialog opens only after every info field is
      // filled.
      this.owner.infoReady = true;
      // Now-playing is refreshed after the flag is set, whereas ShowTrackDialogTask refreshes it
      // before filling any field.
      Audioplayer_1588467471_6694f75ac9.updateNowPlaying(this.owner);
      this.owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
   }
}
