/*
 * Runs an Android service that keeps a map of cached audio items for one named cache file at a
 * time, starts downloads on request, and reports changes through local broadcasts. The work itself
 * is handed to other started services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater), and their replies arrive at four inner receivers registered in onCreate.
 * Those receivers update the current AudioCacheMap and the pending set, then rebroadcast under
 * this service's own actions. Maps for other file names are held in a static registry keyed by
 * name. A counter keeps the service in the foreground while tracked downloads run, and the cache
 * is saved when that counter falls to zero or the service is destroyed.
 */
package com.prilato.dragonball;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item queries and updates to the current cacheMap. Each
 * delegate returns a neutral value, such as an empty item, false or an empty string, or does
 * nothing, when cacheMap is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Declared before cacheMap because Java runs field initializers in textual order, so
	 * cacheMap's initializer below receives this listener rather than null. On a failed delete,
	 * the error broadcast carries the key and a message with the path formatted into the
	 * unable_to_delete_file string.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
		new AudioCacheMap.DeleteListener() 
		{
			public final void onDelete(String key, String path, boolean success) 
			{
				if (success)
				{
					broadcastDeleted(key, path);
				}
				else
				{
					broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
				}
			}
		};

	/**
	 * Static, so it is shared by every instance of the service and outlives any one of them. It is
	 * created lazily by registerCacheMap and backed by a ConcurrentHashMap, so maps registered on
	 * one thread can be looked up from another.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Names the cache file whose map is in cacheMap. It is empty until the first setCurrentFile,
	 * which treats empty as the uninitialised state. Download and cancel requests are tagged with
	 * it, and the downloader receiver compares replies against it.
	 */
	private String currentFileName = "";
	/**
	 * A non-empty value is loaded once the running save reports SAVED, CANCELLED or ERROR. It is
	 * cleared when that file is loaded by any route.
	 */
	private String queuedFileName = "";
	
	/**
	 * Starts as an empty map with the default capacity but no status listener, because
	 * statusListener is declared further down and is still null here; onCreate attaches it.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(
		AudioCacheService.defaultCacheSize(), 
		deleteListener  
	);
	
	/**
	 * Number of startForegroundNotification calls not yet matched by decrementForeground; never
	 * allowed below zero.
	 */
	private int foregroundCount;
	
	/**
	 * Optional extra listener, called after the status broadcast; while it is null, only the
	 * broadcast is sent.
	 */
	private AudioCacheApi.StatusListener listener;

	/**
	 * Attached to each map this service makes current or merges. Every status change stamps
	 * lastChangeTime, which keeps isCacheDirty true until a save that started after the change
	 * completes.
	 */
	private AudioCacheApi.StatusListener statusListener = 
		new AudioCacheApi.StatusListener() 
		{
			@Override
			public final void onStatusChanged(String fileName, CacheItem.CacheStatus status) 
			{
				lastChangeTime = System.currentTimeMillis();
				
				// notify listeners of status change.
				Intent intent = new Intent();
				intent.setAction("com.prilato.dragonball.AudioCache.broadcast.STATUS_CHANGE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status travels as its enum name, together with the access URL as the file.
				intent.putExtra("com.prilato.dragonball.extra.STATUS", status.name());
				intent.putExtra("com.prilato.dragonball.extra.FILE", fileName);
				localBroadcastManager.sendBroadcast(intent);
				
				if (listener != null)
				{
					listener.onStatusChanged(fileName, status);
				}
			}
		};

	/**
	 * Wall-clock milliseconds of the last item status change. The loader receiver also sets it
	 * directly after a load or merge, to force the next save.
	 */
	private long lastChangeTime;

	/**
	 * Set to saveStartTime, not to the time of the reply, when a save of savingFileName reports
	 * SAVED.
	 */
	private long lastSaveTime;

	/**
	 * Example: a save starts at 1000 and a status changes at 1200. The SAVED reply sets
	 * lastSaveTime to 1000, so 1200 > 1000 keeps the cache dirty and the next save includes that
	 * change.
	 */
	private long saveStartTime; // when the running save started; a change after it keeps the cache dirty.

	/**
	 * Used for every broadcast sent and received here. It is set in onCreate, so the broadcast
	 * helpers must not run before then.
	 */
	LocalBroadcastManager localBroadcastManager;


	private NotificationManager notificationManager;
	/**
	 * Built once by getNotificationBuilder and reused, so progress updates change the text and bar
	 * of a single notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Access URLs this service asked to download or saw start downloading. It is set back to null
	 * whenever it becomes empty, so isPending checks for null first.
	 */
	private Set<String> pendingFiles;


	private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
	private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Name passed to the last loadCache request. loadCache skips a repeat request for that name
	 * until a loader reply clears the field back to empty.
	 */
	private String loadingFileName;

	private String savingFileName; // the file currently being saved; the same file is not saved twice at once.

	/**
	 * Capacity passed to each AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() 
	{
		return 1024;
	}			

	/**
	 * Every call must be balanced by one decrementForeground(), which runs from a DOWNLOADED,
	 * CANCELLED or ERROR reply for a tracked key, or in download() when it starts no download.
	 */
	private void startForegroundNotification(Notification notification)
	{
		// Counted before the call so a matching decrement can tell when the last request has
		// finished. Each call uses the same notification id, so repeated calls update one
		// notification rather than adding more.
		foregroundCount++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Hands a finished download to AudioCacheUpdater so it is recorded in a cache file other than
	 * the current one. It does nothing unless all three strings are non-empty.
	 */
	private void startCacheUpdater(String currentFile, String accessUrl, String filePath, Intent intent)
	{
		if (currentFile != null && !currentFile.isEmpty() &&
			accessUrl != null && !accessUrl.isEmpty() &&
			filePath != null && !filePath.isEmpty())
		{
			Intent updateIntent =
				new Intent(
					"com.prilato.dragonball.AudioCacheUpdater.action.SET_DOWNLOADED",
					null,
					this.getApplicationContext(),
					AudioCacheUpdater.class
				);
			// pass on the extras received from the downloader.
			if (intent != null)
			{
				// Copies the downloader reply's extras, including the autoplay flag and intent,
				// onto the updater request. The three puts after this overwrite any extras of the
				// same name.
				Bundle bundle = intent.getExtras();
				updateIntent.putExtras(bundle);
			}
			updateIntent.putExtra("com.prilato.dragonball.extra.AUDIO_CACHE_FILENAME", currentFile);
			updateIntent.putExtra("com.prilato.dragonball.extra.KEY", accessUrl);
			updateIntent.putExtra("com.prilato.dragonball.extra.PATH", filePath);
			// Started as a foreground service, which on Android O and later requires that service
			// to call startForeground soon after it starts.
			ContextCompat.startForegroundService(this, updateIntent);
		}
	}

	/**
	 * An empty or null fileName is ignored, and a null map removes the name's entry. The static
	 * registry is created on first use, so a removal before any put just creates an empty
	 * registry.
	 */
	public static void registerCacheMap(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(fileName, map);
				}
				else
				{
					cacheMaps.remove(fileName);
				}
			}
		}
	}
	
	/**
	 * Returns null for an empty or null name, before any map has been registered, or when no map
	 * is held under that name.
	 */
	public static AudioCacheMap getCacheMap(String fileName)
	{
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
		{
			map = cacheMaps.get(fileName);
		}
		return map;
	}

	/**
	 * Records in the service's private preferences that the named cache file was not found, under
	 * the key notfound_ followed by the name. preloadFile reads the same key and then stops asking
	 * the loader for that file. apply writes to disk in the background.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					String key = "notfound_" + fileName;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * A request whose name equals savingFileName is dropped until a saver reply clears that field.
	 * The map is registered first so it can be found by name. saveStartTime is taken before the
	 * saver starts, so a change made after this point stays newer than the lastSaveTime that the
	 * SAVED reply sets.
	 */
	private void startSaver(String fileName, AudioCacheMap map)
	{
		if (fileName != null && fileName.length() > 0 && map != null &&
			!fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);

			AudioCacheService.registerCacheMap(fileName, map);
			intent.putExtra("com.prilato.dragonball.extra.FILENAME", fileName);
			savingFileName = fileName;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Makes fileName's map current. If no map is registered for it, an empty map with the service
	 * listeners stands in, and the loader is asked for the file. If a map exists, the listeners
	 * are moved onto it and, when mergeWithCurrent is set, the outgoing map's items are merged in
	 * before it becomes current.
	 */
	private void setCurrentCache(String fileName, boolean mergeWithCurrent)
	{
		AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
		if (newCacheMap == null)
		{
			// use an empty map whilst the cache for the new file is loading.
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			// Set here because the constructor takes only the delete listener.
			cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			// When the loader later reports LOADED for this name, the loader receiver calls this
			// method again with merging on. That call picks up whichever map is then registered
			// under the name.
			loadCache(fileName);
		}
		else
		{
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusListener;
			if (mergeWithCurrent && cacheMap != null && newCacheMap != cacheMap)
			{
				// merge current items with items from new cache.
				newCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = newCacheMap;
		}
		// Set after the map swap, so the loader receiver's check against currentFileName matches
		// this file once its LOADED reply arrives.
		currentFileName = fileName;
	}

	// merge current content into the loaded content of the given file, then delete that file.
	private boolean mergeCache(String fileName)
	{
		boolean changed = false;
		
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName))
		{
			AudioCacheMap cacheToMerge = AudioCacheService.getCacheMap(fileName);
			if (cacheToMerge != null)
			{
				if (cacheToMerge != null)
				{
					cacheToMerge.deleteListener = deleteListener;
					cacheToMerge.statusListener = statusListener;

					// if we have cache, replace with merged version.
					if (cacheToMerge != cacheMap && cacheMap != null)
					{
						cacheToMerge.mergeFrom(cacheMap);
					}
					
					cacheMap = cacheToMerge;
					// Registered under currentFileName rather than fileName, so later lookups and
					// saves of the current file see the merged map. The entry under fileName is
					// removed below.
					AudioCacheService.registerCacheMap(currentFileName, cacheMap);
				}

				// delete without waiting for a response.
				File file = getFileStreamPath(fileName);
				String path = file.getAbsolutePath();
				if (file.exists())
				{
					FileDeleteTask task =
						new FileDeleteTask(
							new FileDeleteTask.DeleteResultListener() 
							{
								public final void onResult(boolean success) 
								{
									// ignore response.
								}
							}
						);
					task.execute(path);
				}
				// Recording the name stops preloadFile from requesting this file again.
				markNotFound(this, fileName);
				if (fileName != null && fileName.length() > 0)
				{
					if (cacheMaps != null)
					{
						cacheMaps.remove(fileName);
					}
				}
				
				// remember that we have changes to save.
				changed = true;
			}
		}
		return changed; // "changed" could be true even when the file was not found, but that is OK.
	}

	/**
	 * Called when the last foreground request finishes and from onDestroy. No save is started
	 * unless some change is newer than the last completed save.
	 */
	private void saveCurrentCache()
	{
		// dirty check goes here.
		if (isCacheDirty())
		{
			AudioCacheService.this.startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Sent by download() instead of DOWNLOADED when the file is already on disk and no request is
	 * made.
	 */
	private void broadcastAlreadyInCache(String accessUrl, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.FROM_URI", accessUrl);
		intent.putExtra("com.prilato.dragonball.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under the given name, which need not equal currentFileName;
	 * onStartCommand can pass a name from its intent.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cacheMap);
	}

	/**
	 * Example: lastChangeTime 5000 and lastSaveTime 4000 gives true. Before any change, both are
	 * zero and the result is false.
	 */
	private boolean isCacheDirty()
	{
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			// The channel id audio_cache matches the channel created in onCreate on Android O and
			// later. Ongoing keeps the notification from being swiped away, and alert-once stops
			// each progress update from alerting again.
			NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
			notificationBuilder = builder;
		}
		
		return notificationBuilder;
	}

	/**
	 * Sets the set back to null when its last key goes, pairing with the lazy creation in
	 * addPending.
	 */
	private void removePending(String filename)
	{
		if (pendingFiles != null)
		{
			pendingFiles.remove(filename);
			if (pendingFiles.isEmpty())
			{
				pendingFiles = null;
			}
		}
	}


	/**
	 * The count is clamped at zero, so an extra decrement cannot push it negative and swallow a
	 * later start. The save runs before stopForeground(true), which also removes the notification.
	 */
	private void decrementForeground()
	{
		foregroundCount--;
		if (foregroundCount <= 0)
		{
			foregroundCount = 0;
			saveCurrentCache(); // first, save any updated cache status...
			stopForeground(true);
		}
	}

	/**
	 * Returns the text after the last '/' or, when there is no '/', after the last backslash; a
	 * null path gives an empty string. Example: /data/cache/a.mp3 gives a.mp3, C:\x\b.ogg gives
	 * b.ogg, and a path ending in a separator gives an empty string.
	 */
	static String baseName(String fullPath) 
	{
		if (fullPath == null) 
		{
			return "";
		}
		
		int pos = fullPath.lastIndexOf('/');
		
		if (pos < 0) 
		{
			pos = fullPath.lastIndexOf('\\');
		}
		
		String path;
		if (pos >= 0) 
		{
			path = fullPath.substring(pos + 1);
		}
		else 
		{
			path = fullPath;
		}
		
		return path;
	}

	/**
	 * The set ignores duplicates, so a URL added from both download() and the DOWNLOADING reply is
	 * held once.
	 */
	private void addPending(String key)
	{
		if (pendingFiles == null)
		{
			pendingFiles = new ArraySet<String>();
		}

		pendingFiles.add(key);
	}

	/**
	 * Asks AudioCacheLoader to load fileName, unless the name equals loadingFileName because a
	 * request for it is still awaiting a reply. A queued name equal to fileName is cleared, since
	 * this request covers it.
	 */
	final void loadCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.prilato.dragonball.extra.FILENAME", fileName);
			loadingFileName = fileName;
			this.startService(intent);
			
			if (fileName.equals(queuedFileName))
			{
				queuedFileName = "";
			}
		}
	}
	

	/**
	 * The item setters delegate to the current map and do nothing when it is null, as after
	 * onDestroy.
	 */
	public final void setItemValue(String accessUrl, int value)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemValue(accessUrl, value);
		}
	}

	public final void setItemValue(String accessUrl, int value, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemValue(accessUrl, value, status);
		}
	}

	public final void setItemStatus(String accessUrl, CacheItem.CacheStatus status)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemStatus(accessUrl, status);
		}
	}

	/**
	 * Sent for downloads finished in the current cache and for those the updater recorded in
	 * another cache.
	 */
	final void broadcastDownloaded(String accessUrl, String filePath)
	{
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.FROM_URI", accessUrl);
		intent.putExtra("com.prilato.dragonball.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String accessUrl, boolean flag)
	{
		if (cacheMap != null)
		{
			cacheMap.setItemFlag(accessUrl, flag);
		}
	}

	/**
	 * Returns true when the URL is already pending, its file is already on disk, or a download was
	 * started. It returns false when there is no map, the URL is empty, or no network is
	 * available. Each path past the pending check raises the foreground count once, and each path
	 * that starts no download lowers it before returning. Only a started download leaves the count
	 * raised until a reply arrives.
	 */
	public final boolean download(
		String accessUrl, 
		boolean overwrite, 
		boolean autoplay, 
		PendingIntent autoplayIntent)
	{
		boolean success = false;
		
		// Checked before the foreground call, so a repeated request neither starts a second
		// download nor adds a count with no matching reply.
		if (isPending(accessUrl))
		{
			// already downloading.
			return true;
		}
		
		// Enters the foreground before any download service is started; the empty text is later
		// replaced by progress updates.
		this.startForegroundNotification(this.getNotificationBuilder().setContentText("").build());

		if (cacheMap != null && accessUrl != null && accessUrl.length() > 0)
		{
			String filePath;
			
			// With overwrite set, a cached copy is ignored and the file is fetched again. A cached
			// item whose file is missing on disk falls through to a new download.
			if (!overwrite && cacheMap.isCached(accessUrl))
			{
				filePath = cacheMap.getFilePath(accessUrl);
				File file = new File(filePath);
				if (file.exists())
				{
					// mark as ready (in case status has not been updated)...
					cacheMap.setItemStatus(accessUrl, CacheItem.CacheStatus.READY);
					// ...and broadcast that the file is already in the cache.
					broadcastAlreadyInCache(accessUrl, filePath);
					
					// no need for an actual download request.
					decrementForeground();
					return true;
				}
			}
			
			// Without a network nothing is queued, success stays false, and the count is lowered
			// below.
			if (NetworkUtils.isNetworkAvailable())
			{
				String id = accessUrl;
				String cache = cacheMap.getDirectory();
				cacheMap.setItemStatus(id, CacheItem.CacheStatus.QUEUED);

				File dir = new File(cache);
				// Creates the cache directory and any missing parents so the downloader can write
				// into it.
				dir.mkdirs();

				// download.
				filePath = cacheMap.createTempPath(accessUrl);
				cacheMap.setItemPath(accessUrl, filePath);
				// The AUDIO_CACHE_FILENAME extra tags the request with the current cache name.
				// When replies arrive, the receiver compares the tag with currentFileName; if the
				// current file has changed meanwhile, the result is handed to AudioCacheUpdater
				// for the tagged cache.
				Intent downloadIntent =
					new Intent(this, FileDownloader.class)
						.putExtra(
							"com.prilato.dragonball.extra.FROM_URI", 
							accessUrl
						)
						.putExtra(
							"com.prilato.dragonball.extra.TO_PATH", 
							cacheMap.getFilePath(accessUrl)
						)
						.putExtra(
							"com.prilato.dragonball.extra.ACCEPT_HEADER", 
							"audio/*"
						)
						.putExtra(
							"com.prilato.dragonball.extra.AUTOPLAY",
							autoplay
						)
						.putExtra(
							"com.prilato.dragonball.extra.AUDIO_CACHE_FILENAME",
							currentFileName
						)
						.putExtra(
							"com.prilato.dragonball.extra.TIMESTAMP", 
							System.currentTimeMillis()
						);
				if (autoplayIntent != null)
				{
					downloadIntent.putExtra("com.prilato.dragonball.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent
					.putExtra("com.prilato.dragonball.extra.OVERWRITE", false)
					.putStringArrayListExtra(
						"com.prilato.dragonball.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);
				this.startService(downloadIntent);
				// Added after the service is started. isPending then blocks repeat requests until
				// a DOWNLOADED, CANCELLED or ERROR reply, or an updater reply, removes the URL.
				this.addPending(accessUrl);
				success = true;
			}
		}
		if (!success)
		{
			decrementForeground();
		}
		return success;
	}

	public final String getCacheDirectory() 
	{
		String path;
		if (cacheMap != null)
		{
			path = cacheMap.getDirectory();
		}
		else
		{
			path = "";
		}
		return path;
	}

	final void broadcastDeleted(String accessUrl, String filePath)
	{
		// broadcast deleted.
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.FROM_URI", accessUrl);
		intent.putExtra("com.prilato.dragonball.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A variant without a message: FILE is empty, so listeners cannot tell which item or file
	 * failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another cache file and merge it into the current cache. It skips
	 * files recorded as not found and the current file. A LOADED reply is handled through
	 * mergeCache, and a FILE_NOT_FOUND reply records the name so the request is not repeated.
	 * loadingFileName is not set here.
	 */
	public final void preloadFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;
			if (fileName != null && fileName.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
				{
					notFound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notFound)
			{
				if (!fileName.equals(currentFileName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.prilato.dragonball.extra.FILENAME", fileName);
					intent.putExtra("com.prilato.dragonball.extra.MERGE_AND_DELETE", true); // merge into the current cache and delete the file.
					this.startService(intent);
				}
			}
		}
	}
	
	/**
	 * Used for failed deletes and for downloader errors that carry a message.
	 */
	final void broadcastError(String file, String error)
	{
		// broadcast error.
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.prilato.dragonball.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Switches the current cache to fileName and does nothing if that name is already current. The
	 * first switch merges the items gathered so far into the new file's map. Later switches
	 * register and save the outgoing map under its old name first, then make the new map current
	 * without merging.
	 */
	public final void setCurrentFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cacheMap != null)
			{
				if (!fileName.equals(currentFileName)) // if same file, do nothing.
				{
					if (currentFileName == null || currentFileName.length() <= 0)
					{
						// if uninitialised value, switch and then load.
						setCurrentCache(fileName, true);
						return;
					}
					else
					{
						// save current cache and queue new.
						AudioCacheService.registerCacheMap(currentFileName, cacheMap);
						saveCache(currentFileName);
					}
				}
				else
				{
					return;
				}
			}

			// the cache of the new file becomes current.
			setCurrentCache(fileName, false);
		}
	}

	/**
	 * Returns false for a null key or when nothing is pending.
	 */
	final boolean isPending(String key) 
	{
		return pendingFiles != null && key != null && pendingFiles.contains(key);
	}

	public final boolean downloadIfNeeded(String accessUrl)
	{
		// download if not in cache already. Set auto-play to false.
		return download(accessUrl, false, false, null);
	}

	/**
	 * Sends a cancel request only for items in the QUEUED or DOWNLOADING state, and changes
	 * nothing locally. The downloader's CANCELLED reply then sets the status and lowers the
	 * foreground count.
	 */
	public final void cancelDownload(String accessUrl)
	{
		if (cacheMap != null && accessUrl != null && accessUrl.length() > 0)
		{
			CacheItem.CacheStatus status = cacheMap.getItemStatus(accessUrl);
			if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
			{
				Intent intent =
					new Intent(
						"com.prilato.dragonball.FileDownloader.action.CANCEL",
						null,
						AudioCacheService.this.getApplicationContext(),
						FileDownloader.class
					);
			
				intent.putExtra("com.prilato.dragonball.extra.FROM_URI", accessUrl);
				intent.putExtra("com.prilato.dragonball.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.prilato.dragonball.extra.AUDIO_CACHE_FILENAME", currentFileName);
	
				this.startService(intent);
			}
		}
	}

	/**
	 * Returns true when a cached item was found, even though the file delete then finishes in the
	 * background and may fail. Failure is reported through an ERROR broadcast, not the return
	 * value. It returns false when no network is available. A file already missing is treated as
	 * deleted: the item is unflagged and marked READY without a DELETED broadcast.
	 */
	public final boolean deleteCachedFile(String accessUrl)
	{
		boolean success = false;
		
		if (cacheMap != null && accessUrl != null && accessUrl.length() > 0)
		{
			if (NetworkUtils.isNetworkAvailable())
			{
				if (cacheMap.isCached(accessUrl))
				{
					final String id = accessUrl;
					final String path = cacheMap.getFilePath(accessUrl);
					if (path != null && path.length() > 0)
					{
						File file = new File(path);
						final boolean exists = file.exists();
						if (!exists)
						{
							cacheMap.setItemFlag(id, false);
							cacheMap.setItemStatus(id, CacheItem.CacheStatus.READY);
						}
						else
						{
							// The result callback runs later, so id and path are captured as final
							// locals.
							FileDeleteTask task = 
								new FileDeleteTask(
									new FileDeleteTask.DeleteResultListener()
									{
										public final void onResult(boolean success) 
										{
											if (success)
											{
												cacheMap.setItemFlag(id, false);
												cacheMap.setItemStatus(id, CacheItem.CacheStatus.READY);

												// broadcast deleted.
												broadcastDeleted(id, path);
											}
											else
											{
												broadcastError(id, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
											}
										}
									}
								);
							task.execute(path);
						}
					}
					success = true;
				}
			}
		}
		return success;
	}
	
	/**
	 * Falls back to an empty item rather than null when the service has no map.
	 */
	public final CacheItem getItem(String accessUrl) 
	{
		CacheItem item;
		
		if (cacheMap != null) {
			item = cacheMap.getItem(accessUrl);
		}
		else {
			item = CacheItem.createEmpty();
		}
		
		return item;
	}
	
	public final boolean hasItem(String accessUrl) 
	{
		boolean contains = false;
		
		if (cacheMap != null) {
			contains = cacheMap.hasItem(accessUrl);
		}
		
		return contains;
	}

	public final boolean isCached(String accessUrl) 
	{
		boolean cached = false;
		
		if (cacheMap != null) 
		{
			cached = cacheMap.isCached(accessUrl);
		}
		
		return cached;
	}
	

	public final String getFilePath(String accessUrl) 
	{
		String path;
		
		if (cacheMap != null) 
		{
			path = cacheMap.getFilePath(accessUrl);
		}
		else 
		{
			path = "";
		}
		
		return path;
	}
	
	public final String getFileName(String accessUrl) 
	{
		String filename;
		
		if (cacheMap != null) 
		{
			filename = cacheMap.getFileName(accessUrl);
		}
		else 
		{
			filename = "";
		}
		
		return filename;
	}

	final void broadcastLoaded(String fileName)
	{
		// broadcast.
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Sent for both saver and loader cancellations, carrying the name of the affected cache file.
	 */
	final void broadcastCancelled(String fileName)
	{
		// broadcast.
		Intent intent = new Intent();
		intent.setAction("com.prilato.dragonball.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prilato.dragonball.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}



	// service lifecycle.	

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Each bind returns a new ServiceBinder that wraps this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	
	@Override
	public void onCreate() 
	{
		// Creates the notification channel, gives the initial map its status listener, and
		// registers four local receivers, for downloader, saver, loader and updater replies. Each
		// receiver is registered only when its field is null, and onDestroy unregisters them and
		// clears the fields.
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist from Android O. The id must match the audio_cache id used by
		// the builder, or the foreground notification has no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = 
				new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
				);
			
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer has already built cacheMap, so it is replaced here only if it is
		// null or the shared EMPTY map.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = statusListener;
		
		// set up downloader listener.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prilato.dragonball.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.prilato.dragonball.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.prilato.dragonball.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.prilato.dragonball.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.prilato.dragonball.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// set up saver listener.
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prilato.dragonball.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.prilato.dragonball.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.prilato.dragonball.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Cleared at registration so a stale in-flight name cannot block the first save;
				// loadingFileName is reset the same way below.
				savingFileName = "";
			}
		}

		// set up loader listener.
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prilato.dragonball.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.prilato.dragonball.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.prilato.dragonball.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.prilato.dragonball.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// set up cache updater listener.
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prilato.dragonball.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.prilato.dragonball.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.prilato.dragonball.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() 
	{
		// Receivers are removed before the final save, so replies to that save, and to any
		// download still running, reach no receiver of this instance. The listeners are then
		// detached from the map, which may still be held in the static registry, so it stops
		// calling back into this destroyed service.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrentCache();

		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Dispatches on the start intent's action. START and SET_ITEM only start the service.
		// SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given, and
		// SAVE_CACHE with ONLY_IF_CHANGED saves only while isCacheDirty is true. Unknown actions
		// are ignored.
		String action = intent.getAction();

		if (!action.equals("com.prilato.dragonball.AudioCache.action.START"))
		{
			if (action.equals("com.prilato.dragonball.AudioCache.action.SAVE_CACHE"))
			{
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && 
					(currentFileName != null && currentFileName.length() > 0))
				{
					fileName = currentFileName;
				}
				if (!intent.getBooleanExtra("com.prilato.dragonball.extra.ONLY_IF_CHANGED", false) || isCacheDirty())
				{
					this.saveCache(fileName);
				}
			}
			else if (action.equals("com.prilato.dragonball.AudioCache.action.LOAD_CACHE"))
			{
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				if ((fileName == null || fileName.length() == 0) && 
					(currentFileName != null && currentFileName.length() > 0))
				{
					fileName = currentFileName;
				}

				this.loadCache(fileName);
			}
			else if (action.equals("com.prilato.dragonball.AudioCache.action.SET_ITEM"))
			{
				// nothing to do.
			}
			else if (action.equals("com.prilato.dragonball.AudioCache.action.DOWNLOAD"))
			{
				boolean autoplay = intent.getBooleanExtra("com.prilato.dragonball.extra.AUTOPLAY", false);
				boolean overwrite = intent.getBooleanExtra("com.prilato.dragonball.extra.OVERWRITE", false);
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.dragonball.extra.AUTOPLAY_INTENT");

				this.download(fromUri, overwrite, autoplay, autoplayIntent);
			}
			else if (action.equals("com.prilato.dragonball.AudioCache.action.DELETE"))
			{
				String accessUrl = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				deleteCachedFile(accessUrl);
			}
		}

		// do not restart the service after it has been killed.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning true asks the system to call onRebind when clients bind again after all of
		// them have unbound.
		return true;
	}
	
	@Override
	public void onTaskRemoved(Intent intent) 
	{
		super.onTaskRemoved(intent);
	}


	// Inner class.

	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A reply counts for this service when it is tagged with the current cache name or its
			// URL is an item of the current map. Counted replies update the item status and are
			// rebroadcast under AudioCache actions. The foreground count is lowered only when the
			// reply is tagged with the current cache or its URL is pending.
			String action = intent.getAction();

			// downloads are only counted and tracked when they are for this service's current audio cache.
			String cacheFilename = intent.getStringExtra("com.prilato.dragonball.extra.AUDIO_CACHE_FILENAME");
			// False when the tag is missing, so untagged replies depend on the hasItem checks
			// below.
			boolean forCurrentCache = cacheFilename != null && cacheFilename.equals(currentFileName);

			if ("com.prilato.dragonball.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// mark the status of the cache item to downloading.
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cacheMap.hasItem(fromUri)))
				{
					String filePath = intent.getStringExtra("com.prilato.dragonball.extra.TO_PATH");
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					// Also added here, so a download started elsewhere for an item of this map is
					// tracked too.
					addPending(fromUri);
					// broadcast.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.prilato.dragonball.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.prilato.dragonball.extra.FROM_URI", fromUri);
					broadcastIntent.putExtra("com.prilato.dragonball.extra.TO_PATH", filePath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			if ("com.prilato.dragonball.FileDownloader.broadcast.DOWNLOADED".equals(action)) 
			{
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					boolean inCurrentCache = forCurrentCache || cacheMap.hasItem(fromUri);
					if (inCurrentCache)
					{
						String toPath = intent.getStringExtra("com.prilato.dragonball.extra.TO_PATH");
						cacheMap.setItemFlag(fromUri, true);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
	
						// For replies tagged with another cache that are not items here, this
						// branch is skipped. The autoplay extras then travel to the updater, and
						// AudioCacheUpdaterReceiver sends the intent if the updater's reply
						// carries it.
						if (intent.getBooleanExtra("com.prilato.dragonball.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.dragonball.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException ex)
								{
								}
							}
						}
						
						// Read before removePending, which would otherwise make isPending false.
						boolean downloadedByUs = forCurrentCache || isPending(fromUri);
						removePending(fromUri);
						// broadcast.
						broadcastDownloaded(fromUri, toPath);
						if (downloadedByUs) 
						{
							decrementForeground();
						}
					}
					// If this download was not for the cache we are currently using,
					// save it to the correct cache instead.
					if (!forCurrentCache)
					{
						// Runs even when the URL is also an item of the current map, so a download
						// tagged for another cache is recorded there as well. startCacheUpdater
						// does nothing when the tag is missing.
						String filePath = intent.getStringExtra("com.prilato.dragonball.extra.TO_PATH");
						startCacheUpdater(cacheFilename, fromUri, filePath, intent); // try to save to the correct cache instead.
					}
				}
			}
			else if ("com.prilato.dragonball.FileDownloader.broadcast.PROGRESS".equals(action)) 
			{
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (forCurrentCache || cacheMap.hasItem(fromUri)))
				{
					// Missing size extras default to 0.
					long progress = intent.getLongExtra("com.prilato.dragonball.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.prilato.dragonball.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.prilato.dragonball.extra.TO_PATH");
					String baseName;
					if (toPath != null) 
					{
						baseName = 
							AudioCacheService.baseName(
								toPath
							);  
					}
					else 
					{
						baseName = "";
					}
					
					Notification notification = 
						AudioCacheService.this
							.getNotificationBuilder()
								.setContentText(baseName)
								.setProgress((int)total, (int)progress, false)
									.build();
					// Posted under the foreground notification's id, so it updates that
					// notification rather than adding a new one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.prilato.dragonball.FileDownloader.broadcast.CANCELLED".equals(action)) 
			{
				String accessUrl = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				if (accessUrl != null && accessUrl.length() > 0 && (forCurrentCache || cacheMap.hasItem(accessUrl)))
				{
					cacheMap.setItemStatus(accessUrl, CacheItem.CacheStatus.CANCELLED);
					
					// When the reply is neither tagged with the current cache nor pending, the
					// count is left alone because no foreground request was made for it.
					boolean cancelledByUs = forCurrentCache || isPending(accessUrl);
					if (cancelledByUs) 
					{
						removePending(accessUrl);
						decrementForeground();
					}
				}
			}
			else if ("com.prilato.dragonball.FileDownloader.broadcast.ERROR".equals(action)) 
			{
				String accessUrl = intent.getStringExtra("com.prilato.dragonball.extra.FROM_URI");
				if (accessUrl != null && accessUrl.length() > 0 && (forCurrentCache || cacheMap.hasItem(accessUrl)))
				{
					cacheMap.setItemStatus(accessUrl, CacheItem.CacheStatus.ERROR);
					
					// Sends the detailed ERROR broadcast when a message is present, and otherwise
					// the bare variant with an empty FILE.
					String error = intent.getStringExtra("com.prilato.dragonball.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) 
					{
						broadcastError(accessUrl, error);
					}
					else 
					{
						broadcastError();
					}
					
					boolean erroredOutOnUs = forCurrentCache || isPending(accessUrl);
					if (erroredOutOnUs) 
					{
						removePending(accessUrl);
						decrementForeground();
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies only for the name in savingFileName and ignores the rest. Each of the
	 * three outcomes clears savingFileName, so the next startSaver for that name is accepted, and
	 * then loads any queued file. Only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.prilato.dragonball.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					lastSaveTime = saveStartTime;

					// broadcast.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.prilato.dragonball.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.prilato.dragonball.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					// clear the saving file name so that the next call to startSaver() is accepted.
					savingFileName = "";

					// load the queued file, if any, now that saving is completed.
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.prilato.dragonball.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastCancelled(fileName);

					// clear the saving file name so that the next call to startSaver() is accepted.
					savingFileName = "";

					// load the queued file, if any, now that saving is completed.
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.prilato.dragonball.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					broadcastError();

					// clear the saving file name so that the next call to startSaver() is accepted.
					savingFileName = "";

					// load the queued file, if any, now that saving is completed.
					if (queuedFileName != null && queuedFileName.length() > 0)
					{
						loadCache(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies. A merge LOADED reply is applied whatever loadingFileName holds,
	 * since preloadFile never sets it. A plain LOADED reply is applied only for the current file,
	 * and CANCELLED only for the name in loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prilato.dragonball.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");

				if (fileName != null && fileName.length() > 0)
				{
					boolean merge = intent.getBooleanExtra("com.prilato.dragonball.extra.MERGE_AND_DELETE", false);
					if (merge)
					{
						// Returns false for the current file or for a name with no registered map;
						// nothing is then forced or broadcast.
						if (mergeCache(fileName))
						{
							// force save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
					else
					{
						// ignore replies for any cache other than the current one.
						if (fileName.equals(currentFileName))
						{
							// Picks up the map now registered under the name and merges into it
							// the items of the map that was current while loading, unless both are
							// the same object.
							AudioCacheService.this.setCurrentCache(fileName, true);
							if (fileName.equals(queuedFileName))
							{
								queuedFileName = "";
							}
							// force save.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							// finished loading.
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.prilato.dragonball.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);
					// finished loading.
					loadingFileName = "";
				}
			}
			else if ("com.prilato.dragonball.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.prilato.dragonball.extra.MERGE_AND_DELETE", false);
				// For a merge request, the name is recorded as not found so preloadFile will not
				// ask for it again, and no error is broadcast.
				if (merge) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						// finished loading.
						loadingFileName = "";
					}
				}
			}
			else if ("com.prilato.dragonball.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.prilato.dragonball.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.prilato.dragonball.extra.MERGE_AND_DELETE", false);
				// Errors on merge requests produce no broadcast.
				if (!merge) {
					if (fileName != null && fileName.equals(loadingFileName))
					{
						broadcastError();
						// finished loading.
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies for downloads recorded in a cache other than the current
	 * one. SAVED fires autoplay if requested and broadcasts DOWNLOADED in either case. All three
	 * outcomes lower the foreground count when the URL is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prilato.dragonball.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.prilato.dragonball.extra.PATH");

					if (intent.getBooleanExtra("com.prilato.dragonball.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.prilato.dragonball.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException ex)
							{
							}
						}
					}

					// A URL still pending here is one whose DOWNLOADED reply matched neither the
					// current cache name nor a current item, so the downloader receiver left its
					// count for this reply to lower.
					boolean downloadedForUs = isPending(fromUri);
					if (downloadedForUs) 
					{
						removePending(fromUri);

						broadcastDownloaded(fromUri, toPath);

						decrementForeground();
					}
					else
					{
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			else if ("com.prilato.dragonball.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) 
				{
					boolean cancelledByUs = isPending(fromUri);
					if (cancelledByUs) 
					{
						removePending(fromUri);
						decrementForeground();
					}
				}
			}
			else if ("com.prilato.dragonball.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.prilato.dragonball.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) 
				{
					boolean erroredOutOnUs = isPending(fromUri);
					if (erroredOutOnUs) 
					{
						removePending(fromUri);
						decrementForeground();
					}
				}
			}
		}
	}

}
