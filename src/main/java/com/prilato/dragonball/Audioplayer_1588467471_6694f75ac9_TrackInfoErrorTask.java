package com.prilato.dragonball;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1588467471_6694f75ac9_TrackInfoErrorTask implements Runnable {
   final Audioplayer_1588467471_6694f75ac9 owner;

   Audioplayer_1588467471_6694f75ac9_TrackInfoErrorTask(Audioplayer_1588467471_6694f75ac9 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
