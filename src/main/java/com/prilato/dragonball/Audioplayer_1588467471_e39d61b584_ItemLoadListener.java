/*
 * Listener given to the info loader for one item. It forwards each result with the item to the
 * owner's static handleLookupResult, and stores error-status messages in lookupError.
 */
package com.prilato.dragonball;

/**
 * Listener for one item's info lookup. Results go to the owner together with the item.
 */
final class Audioplayer_1588467471_e39d61b584_ItemLoadListener implements AudioInfoLoader.ItemListener {
	final Audioplayer_1588467471_e39d61b584 owner;
	final AudioItem item;
	Audioplayer_1588467471_e39d61b584_ItemLoadListener(Audioplayer_1588467471_e39d61b584 owner, AudioItem item) {
		this.owner = owner;
		this.item=item;
	}
	@Override
	public final void onLookupResult(LookupResult result) {
        // The item was captured at construction, so the result is always paired with the item it
        // was requested for.
        Audioplayer_1588467471_e39d61b584.handleLookupResult(owner, item, result);
    }
	@Override
	public final void onStatus(String msg, int resultCode) {
        // Remember the message of a failed lookup
        if (resultCode == AudioInfoLoader.STATUS_NO_NETWORK || resultCode == AudioInfoLoader.STATUS_UNREADABLE) {
            // Each matching status overwrites lookupError, and a successful lookup leaves it
            // untouched.
            owner.lookupError = msg;
        }
    }

}
