package com.prilato.dragonball;

final class Audioplayer_1588467471_80e7196b7e_ItemLoadListener implements AudioInfoLoader.ItemListener {
    final Audioplayer_1588467471_80e7196b7e audioplayer_1588467471_80e7196b7e;
    final AudioItem val$item;

    Audioplayer_1588467471_80e7196b7e_ItemLoadListener(Audioplayer_1588467471_80e7196b7e player, AudioItem audioitem) {
        this.audioplayer_1588467471_80e7196b7e = player;
        this.val$item = audioitem;
    }

    /**
     * Forwards the item captured at construction together with its result to the player.
     */
    @Override
    public final void onLookupResult(LookupResult lookupresult) {
        Audioplayer_1588467471_80e7196b7e.handleLookupResult(audioplayer_1588467471_80e7196b7e, val$item, lookupresult);
    }

    /**
     * Only codes -3 and -1 update lookupMessage; any other status code is ignored.
     */
    @Override
    public final void onStatus(String s, int i) {
        boolean matchesCode = true;
        if(i != -3) {
            matchesCode = false;
        }
        if(matchesCode || i == -1) {
            audioplayer_1588467471_80e7196b7e.lookupMessage = s;
        }
    }
}
