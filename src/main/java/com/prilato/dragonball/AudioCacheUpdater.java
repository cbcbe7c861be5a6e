/*
 * Handles each request on the IntentService worker thread, so updates run one at a time in arrival
 * order. A registered map is preferred, so a cache in use sees the change and its statusListener
 * is told. A map read from the file or made new has no listeners and is only written back.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks item KEY as downloaded to PATH in the cache AUDIO_CACHE_FILENAME and saves
 * that cache. The map registered under that name is updated if there is one; otherwise the file is
 * read, or a new map is made when there is no file yet. Answers SAVED or ERROR, with all extras of
 * the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService, so it
 * goes into the foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.prilato.dragonball.AudioCacheUpdater.broadcast.";
	private static final String AUDIO_CACHE_FILENAME = "com.prilato.dragonball.extra.AUDIO_CACHE_FILENAME";
	private static final String KEY = "com.prilato.dragonball.extra.KEY";
	private static final String PATH = "com.prilato.dragonball.extra.PATH";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(KEY);
		String result = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null)
			{
				try
				{
					// Any other read failure, including an unknown status name, skips the update
					// and answers ERROR.
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// The first of these calls creates the item when the key is new. The status goes last,
			// so a listener sees the item with its path and flag already set.
			map.setItemPath(key, intent.getStringExtra(PATH));
			map.setItemFlag(key, true);
			map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		Intent reply = new Intent(BROADCAST_PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so the receiver gets back whatever it passed, not
		// only the four named ones.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
