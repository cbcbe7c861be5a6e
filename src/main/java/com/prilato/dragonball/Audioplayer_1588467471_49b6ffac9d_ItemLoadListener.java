/*
 * Captures the activity and the item, so the result of a lookup is passed on for the item it was
 * started for, and keeps the message for two statuses.
 */
package com.prilato.dragonball;

    /**
     * Hands a lookup result for its item to the activity and records selected error reasons.
     */
    final class Audioplayer_1588467471_49b6ffac9d_ItemLoadListener implements AudioInfoLoader.ItemListener {
        final Audioplayer_1588467471_49b6ffac9d owner;
        final AudioItem item;

        @Override
        public final void onLookupResult(LookupResult result) {
            // Passes the captured item, not the track that is current when the result arrives.
            Audioplayer_1588467471_49b6ffac9d.handleLookupResult(owner, item, result);
        }

        @Override
        public final void onStatus(String reason, int status) {
            // Only statuses -3 and -1 store the reason on the activity; other errors are ignored.
            if (status == AudioInfoLoader.STATUS_NO_NETWORK || status == AudioInfoLoader.STATUS_UNREADABLE) {
                owner.lookupErrorMessage = reason;
            }
        }

        Audioplayer_1588467471_49b6ffac9d_ItemLoadListener(Audioplayer_1588467471_49b6ffac9d owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
    }
