/*
 * Declares what a client bound to the cache service can do, with items keyed by their access URL:
 * change an item's value, flag or status, start, cancel or delete its download, and look up its
 * state, path and file name.
 */
package com.prilato.dragonball;

import android.app.PendingIntent;

/**
 * The bound API of AudioCacheService: exactly its public, non-lifecycle instance methods.
 */
public interface AudioCacheApi
{
	/**
	 * Told of every change of an item's status; fileName is the item's key.
	 */
	interface StatusListener
	{
		void onStatusChanged(String fileName, CacheItem.CacheStatus status);
	}

	void setItemValue(String accessUrl, int value);

	void setItemValue(String accessUrl, int value, CacheItem.CacheStatus status);

	void setItemStatus(String accessUrl, CacheItem.CacheStatus status);

	void setItemFlag(String accessUrl, boolean flag);

	boolean download(String accessUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	String getCacheDirectory();

	void preloadFile(String fileName);

	/**
	 * Takes the name of a cache map file, such as "cache_" plus a playlist id, not an access URL.
	 */
	void setCurrentFile(String fileName);

	boolean downloadIfNeeded(String accessUrl);

	void cancelDownload(String accessUrl);

	boolean deleteCachedFile(String accessUrl);

	CacheItem getItem(String accessUrl);

	boolean hasItem(String accessUrl);

	boolean isCached(String accessUrl);

	String getFilePath(String accessUrl);

	String getFileName(String accessUrl);
}
