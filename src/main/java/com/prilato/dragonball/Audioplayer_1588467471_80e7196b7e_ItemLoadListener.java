/*
 * Listener given to the info loader for one item. It routes each result with that item to the
 * player's static handleLookupResult. Messages from the two error statuses are recorded in
 * lookupMessage.
 */
package com.prilato.dragonball;

final class Audioplayer_1588467471_80e7196b7e_ItemLoadListener implements AudioInfoLoader.ItemListener {
    /**
     * Both references are final and set once, so every result from this listener is tied to the
     * same item.
     */
    final Audioplayer_1588467471_80e7196b7e owner;
    final AudioItem item;

    Audioplayer_1588467471_80e7196b7e_ItemLoadListener(Audioplayer_1588467471_80e7196b7e owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Forwards the item captured at construction together with its result to the player.
     */
    @Override
    public final void onLookupResult(LookupResult lookupresult) {
        Audioplayer_1588467471_80e7196b7e.handleLookupResult(owner, item, lookupresult);
    }

    /**
     * Only codes -3 and -1 update lookupMessage; any other status code is ignored.
     */
    @Override
    public final void onStatus(String message, int code) {
        if(code == AudioInfoLoader.STATUS_NO_NETWORK || code == AudioInfoLoader.STATUS_UNREADABLE) {
            // A later matching status overwrites the earlier message, and success never clears it.
            owner.lookupMessage = message;
        }
    }
}
