/*
 * Receives lookup results for one audio item and forwards them to the owner; the status callback
 * records only certain error messages.
 */
package com.prilato.dragonball;

final class ItemLoadListener implements AudioInfoLoader.ItemListener
{
	final Audioplayer_1588467472_10573919c8 owner;
	final AudioItem item;

	ItemLoadListener(Audioplayer_1588467472_10573919c8 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onLookupResult(LookupResult result)
	{
		owner.handleLookupResult(item, result);
	}
	@Override
	public final void onStatus(String error_message, int error_code)
	{
		switch (error_code)
		{
		// Only these two codes store their message on the owner; every other code is ignored.
		case AudioInfoLoader.STATUS_NO_NETWORK:
		case AudioInfoLoader.STATUS_UNREADABLE:
			owner.lastErrorMessage = error_message;
			break;
		default:
			break;
		}
	}
}
