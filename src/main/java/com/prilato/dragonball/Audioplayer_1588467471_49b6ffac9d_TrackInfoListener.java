/*
 * The success callback given to deliverLookup for one item: title and location come from the
 * captured item, and artist, album and genre come from the lookup result. The fields are pushed
 * with refreshTrackFields before the dialog opens.
 */
package com.prilato.dragonball;

    final class Audioplayer_1588467471_49b6ffac9d_TrackInfoListener implements InfoCallback {
        final Audioplayer_1588467471_49b6ffac9d owner;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // trackInfo may be null, in which case artist, album and genre are blanked. Dialog 3
            // is removed first, and dialog 2 is shown only after trackInfoReady is set and
            // the now-playing line updated.
            owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
            Audioplayer_1588467471_49b6ffac9d.resetTrackState(owner);
            owner.infoTitle = item.title;
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoGenre = trackInfo.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // The comment is blank whether or not a result came back.
            owner.infoComment = "";
            // The location is always the item's own, never anything from the lookup.
            owner.infoLocation = item.location;
            Audioplayer_1588467471_49b6ffac9d.refreshTrackFields(owner);
            owner.trackInfoReady = true;
            Audioplayer_1588467471_49b6ffac9d.updateNowPlaying(owner);
            owner.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
        }

        Audioplayer_1588467471_49b6ffac9d_TrackInfoListener(Audioplayer_1588467471_49b6ffac9d owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }
