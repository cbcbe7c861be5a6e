/*
 * Runnable for a lookup that gives no usable track info. It closes the loading dialog and shows a
 * long toast, leaving the owner's info fields and ready flag untouched.
 */
package com.prilato.dragonball;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1588467471_6694f75ac9_TrackInfoErrorTask implements Runnable {
   final Audioplayer_1588467471_6694f75ac9 owner;

   Audioplayer_1588467471_6694f75ac9_TrackInfoErrorTask(Audioplayer_1588467471_6694f75ac9 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      // removeDialog also discards the dialog's saved instance, so a later showDialog for it
      // builds a new one.
      this.owner.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
