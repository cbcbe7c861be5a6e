/*
 * Keeps the activity and the item a lookup began for, so the result is handled for that item even
 * if another is chosen in the meantime, and it stores the message for the two statuses that
 * matter.
 */
package com.prilato.dragonball;

/**
 * Forwards lookup results for the item captured at construction.
 */
final class Audioplayer_1588467470_a0cbeca7f9_ItemLoadListener implements AudioInfoLoader.ItemListener {
    private final Audioplayer_1588467470_a0cbeca7f9 owner;
	private final AudioItem item;

    Audioplayer_1588467470_a0cbeca7f9_ItemLoadListener(Audioplayer_1588467470_a0cbeca7f9 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result) {
		owner.handleLookupResult(this.item, result);
    }
    
	@Override
	public final void onStatus(final String message, int code) {
		// Only codes -3 and -1 set errorMessage. Other codes are ignored.
		if (code == AudioInfoLoader.STATUS_NO_NETWORK || code == AudioInfoLoader.STATUS_UNREADABLE)
			owner.errorMessage = message;
	}
}
