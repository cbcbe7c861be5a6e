package com.prilato.dragonball;

    /**
     * Shows dialog 2 with only title and location. Unlike the info callback, it updates the now-playing line
     * before the fields are filled.
     */
    final class Audioplayer_1588467471_49b6ffac9d_ShowTrackDialogTask implements Runnable {
        final Audioplayer_1588467471_49b6ffac9d this$0;
        final AudioItem item;

        @Override
        public final void run() {
            this$0.removeDialog(3);
            Audioplayer_1588467471_49b6ffac9d.resetTrackState(this$0);
            Audioplayer_1588467471_49b6ffac9d.updateNowPlaying(this$0);
            this$0.infoTitle = item.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
            this$0.infoComment = "";
            this$0.infoLocation = item.location;
            Audioplayer_1588467471_49b6ffac9d.refreshTrackFields(this$0);
            this$0.trackInfoReady = true;
            this$0.showDialog(2);
        }

        Audioplayer_1588467471_49b6ffac9d_ShowTrackDialogTask(Audioplayer_1588467471_49b6ffac9d this$0, AudioItem item) {
            this.this$0 = this$0;
            this.item = item;
        }
    }
