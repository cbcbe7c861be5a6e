/*
 * Captures the activity and the item, so a lookup result is applied to the item it was started
 * for, and records the message for two statuses only.
 */
package com.prilato.dragonball;

/**
 * Binds one audio item to the activity for an info lookup.
 */
final class Audioplayer_1588467471_5af37c0bf5_ItemLoadListener
    implements AudioInfoLoader.ItemListener
{
    final Audioplayer_1588467471_5af37c0bf5 activity;
    final AudioItem item;
    
    Audioplayer_1588467471_5af37c0bf5_ItemLoadListener(Audioplayer_1588467471_5af37c0bf5 audioplayer, AudioItem audioitem)
    {
        activity = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        // Passes the captured item, so a result that arrives late still belongs to the track that
        // was looked up.
        Audioplayer_1588467471_5af37c0bf5.applyLookupResult(activity, item, lookupresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message. Any other code leaves errorMessage unchanged.
        if (code == AudioInfoLoader.STATUS_NO_NETWORK || code == AudioInfoLoader.STATUS_UNREADABLE)
            activity.errorMessage = message;
    }
}
