/*
 * Ties a lookup to the activity and item it was started for; a result goes to the static
 * handleLookupResult, and a status may leave its message on the activity.
 */
package com.prilato.dragonball;

/**
 * Forwards the lookup result for one AudioItem to the outer player, and keeps error text for some
 * status codes.
 */
final class Audioplayer_1588467470_30aec88118_ItemLoadListener
    implements AudioInfoLoader.ItemListener
{

    final Audioplayer_1588467470_30aec88118 outer;
    final AudioItem item;

    Audioplayer_1588467470_30aec88118_ItemLoadListener(Audioplayer_1588467470_30aec88118 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        // The item captured when the lookup began is passed on, so a result that arrives late
        // still describes the track that was looked up.
        Audioplayer_1588467470_30aec88118.handleLookupResult(outer, item, lookupresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other codes leave lookupErrorMessage unchanged.
        if(code == AudioInfoLoader.STATUS_NO_NETWORK || code == AudioInfoLoader.STATUS_UNREADABLE)
            outer.lookupErrorMessage = message;
    }
}
