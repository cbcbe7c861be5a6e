/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. Cancel requests are intercepted earlier, in onStartCommand on the main thread, so they
 * can reach a loader or expander that is already running. Each step records a PlaylistStatus both
 * in the volatile field and in shared preferences, so the static helpers can read it from any
 * context. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error
 * carrying the status name. Expand and save work on the static currentPlaylist, so a load, or
 * setCurrentPlaylist, must come before them in the same process.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588467471_e39d61b584_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built on this prefix, and getActionPrefix exposes it; extras
	 * use the separate EXTRA_PREFIX.
	 */
	private static  final String ACTION_PREFIX = "com.prilato.dragonball.Audioplayer_1588467471_e39d61b584.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.prilato.dragonball.PlaylistManager.extra.";
	/**
	 * Actions to be received
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Intent filters
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * for receiving a notification when a Playlist has been successfully loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * for receiving a notification when a Playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * for receiving a notification when a Playlist has been successfully expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * for receiving a notification when a playlist has been successfully saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * for receiving a notification when a playlist could not be loaded, expanded or saved
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extras in intents received
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * The four *_RES_ID extras are string-array resource IDs read by the expand branch with a
	 * default of 0.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Extras in broadcast intents sent
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Keys in Preferences
	 */
	private static final String SHARED_PREFS = "com.prilato.dragonball.Audioplayer_1588467471_e39d61b584.PlaylistManager";
	/**
	 * The status is stored as the enum constant's name() and turned back into the constant with
	 * valueOf in getStatus.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Current playlist status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * To hold current loader, if any
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * To hold current expander, if any
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate, before any intent is handled; all results are sent through it as in-process
	 * broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1588467471_e39d61b584_PlaylistManager()
	{
		// The string names the worker thread that runs onHandleIntent.
		super("Audioplayer_1588467471_e39d61b584_PlaylistManager");
	}

	/**
	 * Returns null when the playlist is stale, missing, failed or cancelled; the caller tells
	 * these cases apart by the status set here or by the cancel flags.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		boolean refresh = false;

		try
		{
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				// The time is taken before the load, so the age is measured against the start of
				// the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				long age = 0;
				// A cancelled load leaves the status as the caller set it (LOADING).
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					age = now - loader.timestamp;
					// A maxAge of 0 turns the check off, and a timestamp in the future (negative
					// age) counts as stale. For example, with maxAge of one day (86,400,000 ms)
					// and a file saved 25 hours ago, age is 90,000,000, which exceeds maxAge, so
					// the status becomes STALE.
					refresh = maxAge > 0 && (age < 0 || age > maxAge);
					if (refresh)
					{
						setStatus(PlaylistStatus.STALE);
						// onHandleIntent then sends PLAYLIST_NOT_LOADED with status STALE.
						return playlist; // playlist is null to notify refresh required
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before currentPlaylist is set and the loaded broadcast
					// goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Persisting the status lets getStatus and the other static queries see it without a reference
	 * to this service instance.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is in
				// place before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the instance field, and falls back to UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * An expansion also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The max age of 0 disables the staleness check; an intent without this extra would get one
	 * day as its default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467471_e39d61b584_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Playlist must have already been loaded before it can be expanded. In other words,
	 * it can be expanded immediately after loading, but never if the app is killed inbetween.
	 * @return the current playlist, or null if none has been set.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets a caller supply the playlist that a later expand or save will use, without going
	 * through a load.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * The status name is read from the field at send time, so every caller sets the error status
	 * first.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may be busy with an earlier intent, which
		// is what lets a cancel reach the loader or expander in progress.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent has an empty branch
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// During a save the loader field holds the saving loader, so it is left alone while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isPending() ||
			expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method for each intent sent.
	 * Load is to be called before expand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String playlist_id, filename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{	// triggered by client
				Playlist playlist = null;
				// LOADING is set before validation, so isLoading reports true as soon as the
				// request is being handled.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a file older than one day is treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of the cancel flags overrides whatever status loadPlaylist set and turns the
				// result into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{	// successful load
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, which is what a
						// later expand relies on.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				else
				{	// failed load
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells the receiver why: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist expanded_playlist = null, original_playlist;

				setStatus(PlaylistStatus.EXPANDING);
				// original playlist is current; expanded playlist will become current only if successful
				original_playlist = currentPlaylist;
				// With no earlier load or setCurrentPlaylist in this process there is nothing to
				// expand.
				if (original_playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlist_id = original_playlist.id;
				boolean save_after_expanding = false;

				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both a non-empty filename and the flag set.
				if (!"".equals(filename))
					save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original_playlist.id);
					return;
				}
				else if (original_playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander takes the original id and name, and the other metadata is
						// copied onto it, so the expanded playlist keeps the same identity.
						expander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.name);

						if (expander != null)
						{
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] track_types = resources.getStringArray(track_types_res_id);
							expander.description = original_playlist.description;
							expander.category = original_playlist.category;
							expander.author = original_playlist.author;
							expander.artwork = original_playlist.artwork;
							// The four resource arrays are passed together to addTracks, and build
							// produces the new playlist.
							expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				// Checked again because a cancel can arrive while the tracks are being added and
				// built.
				if (cancelled || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (expanded_playlist != null)
				{	// successful expansion
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, before currentPlaylist is
					// replaced by the expanded one.
					AudioService.onPlaylistExpanded(original_playlist);
					if (expanded_playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded_playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (save_after_expanding)
						savePlaylist(expanded_playlist, filename);
				}
				else
				{	// failed expansion
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				Playlist playlist;
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last load, expand or setCurrentPlaylist left as current.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename ends in ERROR_SAVING without touching the
		// loader.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for the save, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					// SAVED is set and broadcast only if save returns without an IOException.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
