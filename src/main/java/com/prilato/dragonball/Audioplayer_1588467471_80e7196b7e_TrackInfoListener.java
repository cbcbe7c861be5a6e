package com.prilato.dragonball;

// ==== InfoCallback ====

final class Audioplayer_1588467471_80e7196b7e_TrackInfoListener implements InfoCallback {
    final Audioplayer_1588467471_80e7196b7e audioplayer_1588467471_80e7196b7e;
    final AudioItem val$item;

    Audioplayer_1588467471_80e7196b7e_TrackInfoListener(Audioplayer_1588467471_80e7196b7e player, AudioItem audioitem) {
        this.audioplayer_1588467471_80e7196b7e = player;
        this.val$item = audioitem;
    }

    /**
     * Removes dialog 3 and shows dialog 2. Title and location always come from the captured item.
     * A null trackinfo leaves artist, album and genre empty, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audioplayer_1588467471_80e7196b7e.removeDialog(3);
        Audioplayer_1588467471_80e7196b7e.resetTrackState(audioplayer_1588467471_80e7196b7e);
        audioplayer_1588467471_80e7196b7e.infoTitle = val$item.title;
        if(trackinfo != null) {
            audioplayer_1588467471_80e7196b7e.infoArtist = trackinfo.artist;
            audioplayer_1588467471_80e7196b7e.infoAlbum = trackinfo.album;
            audioplayer_1588467471_80e7196b7e.infoGenre = trackinfo.genre;
        } else {
            audioplayer_1588467471_80e7196b7e.infoArtist = "";
            audioplayer_1588467471_80e7196b7e.infoAlbum = "";
            audioplayer_1588467471_80e7196b7e.infoGenre = "";
        }
        audioplayer_1588467471_80e7196b7e.infoComment = "";
        audioplayer_1588467471_80e7196b7e.infoLocation = val$item.location;
        Audioplayer_1588467471_80e7196b7e.refreshTrackFields(audioplayer_1588467471_80e7196b7e);
        // showingTrackInfo is set before updateNowPlaying runs here, whereas the ShowTrackDialogTask
        // calls updateNowPlaying first.
        audioplayer_1588467471_80e7196b7e.showingTrackInfo = true;
        Audioplayer_1588467471_80e7196b7e.updateNowPlaying(audioplayer_1588467471_80e7196b7e);
        audioplayer_1588467471_80e7196b7e.showDialog(2);
    }
}
