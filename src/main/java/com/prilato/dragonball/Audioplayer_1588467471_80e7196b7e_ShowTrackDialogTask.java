package com.prilato.dragonball;

final class Audioplayer_1588467471_80e7196b7e_ShowTrackDialogTask implements Runnable {
    final Audioplayer_1588467471_80e7196b7e audioplayer_1588467471_80e7196b7e;
    final AudioItem val$item;

    Audioplayer_1588467471_80e7196b7e_ShowTrackDialogTask(Audioplayer_1588467471_80e7196b7e player, AudioItem audioitem) {
        this.audioplayer_1588467471_80e7196b7e = player;
        this.val$item = audioitem;
    }

    /**
     * Gives the same fields as a null trackinfo in the TrackInfoListener: only title and location come
     * from the item, all others are empty. updateNowPlaying runs before any field is set.
     */
    @Override
    public final void run() {
        audioplayer_1588467471_80e7196b7e.removeDialog(3);
        Audioplayer_1588467471_80e7196b7e.resetTrackState(audioplayer_1588467471_80e7196b7e);
        Audioplayer_1588467471_80e7196b7e.updateNowPlaying(audioplayer_1588467471_80e7196b7e);
        audioplayer_1588467471_80e7196b7e.infoTitle = val$item.title;
        audioplayer_1588467471_80e7196b7e.infoArtist = "";
        audioplayer_1588467471_80e7196b7e.infoAlbum = "";
        audioplayer_1588467471_80e7196b7e.infoGenre = "";
        audioplayer_1588467471_80e7196b7e.infoComment = "";
        audioplayer_1588467471_80e7196b7e.infoLocation = val$item.location;
        Audioplayer_1588467471_80e7196b7e.refreshTrackFields(audioplayer_1588467471_80e7196b7e);
        audioplayer_1588467471_80e7196b7e.showingTrackInfo = true;
        audioplayer_1588467471_80e7196b7e.showDialog(2);
    }
}
