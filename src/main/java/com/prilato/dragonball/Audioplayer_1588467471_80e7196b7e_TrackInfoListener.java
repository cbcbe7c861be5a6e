/*
 * Success callback for one item's lookup on this player. It writes the six info fields, taking
 * title and location from the captured item and artist, album and genre from the TrackInfo. The
 * fields are pushed with refreshTrackFields, the flag is set, now-playing is refreshed, and the
 * track info dialog then opens in place of the loading dialog.
 */
package com.prilato.dragonball;

// ==== InfoCallback ====

final class Audioplayer_1588467471_80e7196b7e_TrackInfoListener implements InfoCallback {
    final Audioplayer_1588467471_80e7196b7e owner;
    final AudioItem item;

    Audioplayer_1588467471_80e7196b7e_TrackInfoListener(Audioplayer_1588467471_80e7196b7e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Removes dialog 3 and shows dialog 2. Title and location always come from the captured item.
     * A null trackinfo leaves artist, album and genre empty, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // The reset runs once per result, before any field is written, so the values below all
        // belong to this item.
        Audioplayer_1588467471_80e7196b7e.resetTrackState(owner);
        owner.infoTitle = item.title;
        if(trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        // Location, not description, fills the sixth dialog value on this player.
        owner.infoLocation = item.location;
        Audioplayer_1588467471_80e7196b7e.refreshTrackFields(owner);
        // showingTrackInfo is set before updateNowPlaying runs here, whereas the ShowTrackDialogTask
        // calls updateNowPlaying first.
        owner.showingTrackInfo = true;
        Audioplayer_1588467471_80e7196b7e.updateNowPlaying(owner);
        owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
