/*
 * Listener given to the info loader for one item. Each result is routed, together with the
 * captured item, through the owner's static handleLookupResult. Error statuses leave their message
 * on the owner.
 */
package com.prilato.dragonball;

/**
 * Bound to one item, so each lookup result goes back to the owner paired with the item it was
 * requested for.
 */
final class Audioplayer_1588467471_6694f75ac9_ItemLoadListener implements AudioInfoLoader.ItemListener {
   final AudioItem item;
   final Audioplayer_1588467471_6694f75ac9 owner;

   Audioplayer_1588467471_6694f75ac9_ItemLoadListener(Audioplayer_1588467471_6694f75ac9 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onLookupResult(LookupResult result) {
      Audioplayer_1588467471_6694f75ac9.handleLookupResult(this.owner, this.item, result);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep their message
      if(code == AudioInfoLoader.STATUS_NO_NETWORK || code == AudioInfoLoader.STATUS_UNREADABLE) {
         // A later matching status overwrites an earlier message, and nothing here clears it after
         // a successful lookup.
         this.owner.lookupMessage = message;
      }

   }
}
