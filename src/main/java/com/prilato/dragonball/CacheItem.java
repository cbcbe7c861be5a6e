/*
 * Mutable record for one entry of an AudioCacheMap, holding a path, an int value, a flag and a
 * status from the six-state CacheStatus enum.
 */
package com.prilato.dragonball;

/**
 * One entry of an AudioCacheMap. flag is true when the file at path holds the downloaded audio.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String path = "";
	public int value;
	public boolean flag;
	public CacheStatus status = CacheStatus.READY;

	/**
	 * The returned entry has an empty path, value 0, flag false and status READY, taken from the
	 * field initializers and Java defaults.
	 */
	static CacheItem createEmpty()
	{
		return new CacheItem();
	}
}
