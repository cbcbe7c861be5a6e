package com.prilato.dragonball;

    final class Audioplayer_1588467471_49b6ffac9d_TrackInfoListener implements InfoCallback {
        final Audioplayer_1588467471_49b6ffac9d this$0;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // trackInfo may be null, in which case artist, album and genre are blanked. Dialog 3
            // is removed first, and dialog 2 is shown only after trackInfoReady is set and
            // the now-playing line updated.
            this$0.removeDialog(3);
            Audioplayer_1588467471_49b6ffac9d.resetTrackState(this$0);
            this$0.infoTitle = item.title;
            if (trackInfo != null) {
                this$0.infoArtist = trackInfo.artist;
                this$0.infoAlbum = trackInfo.album;
                this$0.infoGenre = trackInfo.genre;
            } else {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoGenre = "";
            }
            this$0.infoComment = "";
            this$0.infoLocation = item.location;
            Audioplayer_1588467471_49b6ffac9d.refreshTrackFields(this$0);
            this$0.trackInfoReady = true;
            Audioplayer_1588467471_49b6ffac9d.updateNowPlaying(this$0);
            this$0.showDialog(2);
        }

        Audioplayer_1588467471_49b6ffac9d_TrackInfoListener(Audioplayer_1588467471_49b6ffac9d this$0, AudioItem item) {
            this.this$0 = this$0;
            this.item = item;
        }
    }
