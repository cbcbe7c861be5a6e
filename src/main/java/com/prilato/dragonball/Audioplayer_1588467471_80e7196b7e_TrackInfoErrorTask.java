package com.prilato.dragonball;

import android.widget.Toast;

final class Audioplayer_1588467471_80e7196b7e_TrackInfoErrorTask implements Runnable {
    final Audioplayer_1588467471_80e7196b7e audioplayer_1588467471_80e7196b7e;

    Audioplayer_1588467471_80e7196b7e_TrackInfoErrorTask(Audioplayer_1588467471_80e7196b7e player) {
        this.audioplayer_1588467471_80e7196b7e = player;
    }

    @Override
    public final void run() {
        audioplayer_1588467471_80e7196b7e.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast.
        Toast.makeText(audioplayer_1588467471_80e7196b7e, R.string.unable_to_get_track_info, 1).show();
    }
}
