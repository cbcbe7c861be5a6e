/*
 * Keeps each cache's items in an access-ordered LinkedHashMap guarded by the map's own lock. Every
 * change goes through update(), which creates missing items and evicts past the size, then,
 * outside the lock, notifies statusListener and deletes the evicted files. toJson and fromJson
 * turn the map into the JSON text that the saver and loader store, keeping least-recently-used
 * order. createTempPath picks unused file names in the cache directory.
 */
package com.prilato.dragonball;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache by key (the access URL), least recently used first. An item added
 * past the map's size drops the least recently used item and deletes that item's file, which is
 * reported to deleteListener. The services use a map from their worker threads too, so access is
 * synchronized; both listeners are called outside the lock and may be null.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * The shared empty map. Its size is 0, so it never keeps an item.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Not final and read once into a local before use, so it can be set or cleared while other
	 * threads update the map.
	 */
	AudioCacheApi.StatusListener statusListener;

	DeleteListener deleteListener;

	/**
	 * The most items kept; with 0 every new item is evicted at once.
	 */
	private final int size;

	/**
	 * Access order: get and put move a key to the end, so iteration runs from least to most
	 * recently used; containsKey does not count as a use.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteListener deleteListener)
	{
		this.size = size;
		this.deleteListener = deleteListener;
	}

	void setItemValue(String key, int value)
	{
		update(key, value, null, null, null);
	}

	void setItemValue(String key, int value, CacheItem.CacheStatus status)
	{
		update(key, value, null, null, status);
	}

	void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		update(key, null, null, null, status);
	}

	void setItemFlag(String key, boolean flag)
	{
		update(key, null, flag, null, null);
	}

	void setItemPath(String key, String path)
	{
		update(key, null, null, path, null);
	}

	synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.flag;
	}

	synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * "" for an unknown key.
	 */
	synchronized String getFilePath(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.path : "";
	}

	String getFileName(String key)
	{
		return new File(getFilePath(key)).getName();
	}

	/**
	 * The folder "audio_cache" in the app's files dir.
	 */
	String getDirectory()
	{
		return new File(App.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in getDirectory() that no file and no item uses yet, named after the last segment of
	 * the key: "http://host/a/song.mp3" gives "song.mp3", or "song-1.mp3" when that is taken.
	 */
	synchronized String createTempPath(String key)
	{
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null || name.isEmpty())
		{
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a leading dot in the stem: ".hidden" has no extension, and its next free
		// name is ".hidden-1".
		String stem = (dot > 0) ? name.substring(0, dot) : name;
		String extension = (dot > 0) ? name.substring(dot) : "";

		File file = new File(getDirectory(), name);
		// Counts up until a name is free on disk and in the map: with "song.mp3" and "song-1.mp3"
		// taken, the result is "song-2.mp3". The path is not stored, so a second call can return
		// it again until setItemPath records it.
		for (int n = 1; file.exists() || isPathUsed(file.getAbsolutePath()); n++)
		{
			file = new File(getDirectory(), stem + "-" + n + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * null for an unknown key.
	 */
	synchronized CacheItem.CacheStatus getItemStatus(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.status : null;
	}

	/**
	 * An empty item, not kept in the map, for an unknown key.
	 */
	synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.createEmpty();
	}

	/**
	 * Adds the other map's items to this one, as the most recently used. For a key in both maps the
	 * other map's item wins: the callers pass the map that was in use.
	 */
	void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> otherItems;
		synchronized (other)
		{
			// Copies the other map under its lock alone, so the two locks are never held together.
			otherItems = new LinkedHashMap<String, CacheItem>(other.items);
		}
		List<Map.Entry<String, CacheItem>> evicted;
		synchronized (this)
		{
			// A put of a key that is already present also moves it to the end, so every merged
			// item becomes most recently used, in other's order.
			items.putAll(otherItems);
			evicted = evict();
		}
		// Files are deleted and the listener is called only after the lock is released.
		deleteFiles(evicted);
	}

	/**
	 * The items as a JSON array, least recently used first.
	 */
	synchronized String toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();
			array.put(
				new JSONObject()
					.put("key", entry.getKey())
					.put("path", item.path)
					.put("value", item.value)
					.put("flag", item.flag)
					.put("status", item.status.name())
			);
		}
		return array.toString();
	}

	/**
	 * The map written by toJson(), with no listeners. An unknown status name throws
	 * IllegalArgumentException.
	 */
	static AudioCacheMap fromJson(String json, int size) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap(size, null);
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = CacheItem.createEmpty();
			item.path = object.getString("path");
			item.value = object.getInt("value");
			item.flag = object.getBoolean("flag");
			item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
			// Items are put in file order, which restores the least-recently-used order. They
			// bypass evict(), so a file with more items than size keeps them all until the next
			// new key trims the map.
			map.items.put(object.getString("key"), item);
		}
		return map;
	}

	/**
	 * Changes the non-null arguments of the key's item, creating the item if needed. A new item or
	 * a different status is reported to statusListener.
	 */
	private void update(String key, Integer value, Boolean flag, String path, CacheItem.CacheStatus status)
	{
		boolean statusChanged = false;
		List<Map.Entry<String, CacheItem>> evicted = null;
		synchronized (this)
		{
			// This get counts as a use and moves an existing item to the end.
			CacheItem item = items.get(key);
			if (item == null)
			{
				item = CacheItem.createEmpty();
				items.put(key, item);
				// The new item is last, so it is evicted only when size is 0; its fields are then
				// set on an item no longer in the map.
				evicted = evict();
				// statusChanged becomes true only with a non-null status, so the listener below is
				// never told null.
				statusChanged = (status != null);
			}
			if (value != null)
			{
				item.value = value;
			}
			if (flag != null)
			{
				item.flag = flag;
			}
			if (path != null)
			{
				item.path = path;
			}
			if (status != null && status != item.status)
			{
				item.status = status;
				statusChanged = true;
			}
		}
		// A single read of the field, so a listener cleared in the meantime cannot lead to a call
		// on null.
		AudioCacheApi.StatusListener listener = statusListener;
		if (statusChanged && listener != null)
		{
			listener.onStatusChanged(key, status);
		}
		if (evicted != null)
		{
			deleteFiles(evicted);
		}
	}

	/**
	 * Removes the least recently used items past the size. Called holding the lock.
	 */
	private List<Map.Entry<String, CacheItem>> evict()
	{
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// Checks the size on each pass and walks from the oldest entry: with size 2 and keys A, B,
		// C, only A is removed.
		while (items.size() > size && iterator.hasNext())
		{
			Map.Entry<String, CacheItem> entry = iterator.next();
			// Copies key and value out before iterator.remove() detaches the entry.
			evicted.add(new AbstractMap.SimpleEntry<String, CacheItem>(entry));
			iterator.remove();
		}
		return evicted;
	}

	/**
	 * Deletes the files of dropped items; an item with no file is dropped silently.
	 */
	private void deleteFiles(List<Map.Entry<String, CacheItem>> evicted)
	{
		for (Map.Entry<String, CacheItem> entry : evicted)
		{
			String path = entry.getValue().path;
			File file = new File(path);
			if (file.exists())
			{
				boolean success = file.delete();
				DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDelete(entry.getKey(), path, success);
				}
			}
		}
	}

	/**
	 * Called holding the lock.
	 */
	private boolean isPathUsed(String path)
	{
		for (CacheItem item : items.values())
		{
			if (path.equals(item.path))
			{
				return true;
			}
		}
		return false;
	}
}
