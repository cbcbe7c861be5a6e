/*
 * Listener given to the info loader for a single item. Each result is sent, together with the
 * captured item, to the activity's static handleLookupResult. Error statuses store their message
 * in lookupErrorText.
 */
package com.prilato.dragonball;

/**
 * Passes a successful lookup for this item back to the activity.
 */
final class Audioplayer_1588467471_74f48dd224_ItemLoadListener implements AudioInfoLoader.ItemListener
{
    final Audioplayer_1588467471_74f48dd224 activity;
    final AudioItem item;
    
    Audioplayer_1588467471_74f48dd224_ItemLoadListener(final Audioplayer_1588467471_74f48dd224 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLookupResult(final LookupResult lookupResult) {
        // The item comes from construction, so a result can never be paired with another item.
        Audioplayer_1588467471_74f48dd224.handleLookupResult(this.activity, this.item, lookupResult);
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 record the error text. Every other code is ignored.
        if (code == AudioInfoLoader.STATUS_NO_NETWORK || code == AudioInfoLoader.STATUS_UNREADABLE) {
            // Each matching status replaces the stored text, and a successful lookup does not
            // clear it.
            this.activity.lookupErrorText = message;
        }
    }
}
