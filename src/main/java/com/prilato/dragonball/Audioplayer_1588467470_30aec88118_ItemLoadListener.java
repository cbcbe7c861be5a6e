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

    Audioplayer_1588467470_30aec88118_ItemLoadListener(Audioplayer_1588467470_30aec88118 audioplayer, AudioItem audiocontainer)
    {
        outer = audioplayer;
        item = audiocontainer;
    }

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        Audioplayer_1588467470_30aec88118.handleLookupResult(outer, item, lookupresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 record the message. Other codes leave lookupErrorMessage unchanged.
        if(i == -3 || i == -1)
            outer.lookupErrorMessage = s;
    }
}
