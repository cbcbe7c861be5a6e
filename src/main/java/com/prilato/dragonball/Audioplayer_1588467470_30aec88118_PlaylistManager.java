/*
 * Runs playlist jobs on the IntentService worker thread: it loads a stored playlist and checks its
 * age, builds an expanded playlist from the current one plus string-array resources, and saves a
 * playlist to a file. onHandleIntent picks the job from the intent action. Each step records a
 * status both in a field and in private SharedPreferences, so other components can read it through
 * the static helpers. The result goes out as a local broadcast. The loaded or expanded playlist is
 * kept in a static field shared with other classes. CANCEL is handled in onStartCommand on the
 * main thread, because queued intents run one at a time and it would otherwise wait behind the
 * running job.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588467470_30aec88118_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.prilato.dragonball.Audioplayer_1588467470_30aec88118.PlaylistManager.";
	public static final String ACTION_LOAD = 
			ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 
			ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
			ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
			ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = 
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_PREFIX = "com.prilato.dragonball.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	// Name of the preferences file holding the task status
	private static final String PREFS_NAME = "com.prilato.dragonball.Audioplayer_1588467470_30aec88118.PlaylistManager";
	// This is the number of milliseconds in one day:
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24 * 1;
	// Task status is stored in preferences
	public static final String STATUS_KEY = "STATUS";
	/**
	 * In-memory copy of the last status passed to setStatus; the error and not-loaded broadcasts
	 * send its name, and onDestroy reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Keep track of the current Playlist
	private static Playlist currentPlaylist;
	// Track if loading/expanding task is cancelled
	private volatile boolean cancelled;
	// Need to keep track of storage and expander so we can cancel their tasks
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set in onCreate, so it is ready before any intent is handled; its broadcasts stay inside the
	 * app process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1588467470_30aec88118_PlaylistManager() {
		super("Audioplayer_1588467470_30aec88118_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Static convenience method
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audioplayer_1588467470_30aec88118_PlaylistManager.ACTION_LOAD,
				null, context, Audioplayer_1588467470_30aec88118_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which tests expiry only when
		// maxAgeMillisecs > 0, so a playlist loaded this way is never STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	// Getter for playlist task status
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		// if preferences exist and STATUS_KEY exists in preferences, use it
		// to set the status enum to return
		if (sp != null && sp.contains(Audioplayer_1588467470_30aec88118_PlaylistManager.STATUS_KEY)) {
			// The stored string must be an exact PlaylistStatus constant name; saveStatus writes
			// it with name(), and valueOf rejects anything else.
			status = PlaylistStatus.valueOf(sp.getString(
					Audioplayer_1588467470_30aec88118_PlaylistManager.STATUS_KEY, status.name()));
		}
		return status;
	}

	// Getter for static currentPlaylist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Setter for static currentPlaylist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Convenience methods so other classes can determine status
	static boolean isExpanding(ContextWrapper context) {
			// Reads the persisted status rather than the service field, so callers outside the
			// service see the last value written by setStatus.
			return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
    public void onCreate() {
        super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A loader is marked cancelled only when not saving; the same storage field holds the save
		// loader, and cancelling it would interrupt a write in progress.
		if (status != PlaylistStatus.SAVING
				&& storage != null
				&& (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad filename replaces
				// it with ERROR_LOADING rather than leaving an older status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is one day; createLoadIntent passes 0, which
				// disables it.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(
							filename, maxAgeMillisecs);
					// If cancelled while loading, broadcast an error instead
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// The flags checked above are set from onStartCommand on the main thread
						// while this runs on the worker thread, which is why they are volatile.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast playlist loaded
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(Audioplayer_1588467470_30aec88118_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							intent1
							.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed or
							// cancelled load keeps the previous playlist.
							currentPlaylist = playlist;
							intent1.putExtra(EXTRA_FILENAME, filename);
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent1);
						}
					} else {
						// broadcast playlist not loaded
						Intent intent1 = new Intent();
						intent1.setAction(Audioplayer_1588467470_30aec88118_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						intent1
						.addCategory(Intent.CATEGORY_DEFAULT);
						// The status left by loadPlaylist tells receivers the reason, e.g. STALE
						// for an expired file or NOT_FOUND for a missing one.
						intent1.putExtra(EXTRA_STATUS, status.name());
						intent1.putExtra(EXTRA_FILENAME, filename);

						broadcaster.sendBroadcast(intent1);
					}
				} else {
					// A null or empty filename reaches here without touching storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Uses the playlist set by an earlier LOAD, EXPAND or setCurrentPlaylist; intents
				// are handled in order, so a LOAD queued before this EXPAND has already finished.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied: getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename null with the save extra true gives true here;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// A cancel that arrived before this job started stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// A new expander for each request, kept in the field so onStartCommand
							// and onDestroy can cancel it mid-build.
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);
								// Metadata comes from the source playlist; only the tracks come
								// from the resource arrays.
								expander.description = sourcePlaylist.description;
								expander.artwork = sourcePlaylist.artwork;
								expander.author	= sourcePlaylist.author;
								expander.category	= sourcePlaylist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// If cancelled while expanding, don't send broadcast
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// AudioService is handed the source playlist before currentPlaylist is
						// replaced below.
						setStatus(PlaylistStatus.EXPANDED);
						// notify AudioService
						AudioService.onPlaylistExpanded(sourcePlaylist);
						// broadcast playlist expanded
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(Audioplayer_1588467470_30aec88118_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							intent1
							.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later SAVE writes it.
							currentPlaylist = playlist;
							intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent1);
						}
						// If saveAfterExpanding is true, save the playlist
						if (saveAfterExpanding) {
							// savePlaylist sets SAVED or ERROR_SAVING itself and sends its own
							// broadcast.
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; a null playlist or a null or
				// empty filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(
						EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// The cancel work was already done in onStartCommand; when this intent reaches the
				// queue there is nothing left to do.
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags below take effect
		// while the worker thread is still busy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also runs onDestroy, which repeats the cancel checks on storage
			// and expander.
			stopSelf();
		}
		// The CANCEL intent is still queued by super and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when the file is missing, unreadable, failed, cancelled or expired; only the
	 * fresh case sets a playlist. Example: max age 86,400,000 and a timestamp two days old give
	 * age 172,800,000, so the status is STALE and the result is null. A timestamp in the future
	 * (negative age) is STALE too.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
        if (storage == null)
			return null;
		try {
			// The time is taken before loading, so the age is measured from the start of the job.
			long currentTime = System.currentTimeMillis();
			storage.load(this, filename);
			if (!storage.isCancelled() && !storage.hasFailed()) {
				long age = currentTime - storage.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					// Playlist has expired, so do nothing
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (storage.hasFailed()) {
				// A cancelled load leaves the status at LOADING; onHandleIntent's cancel check
				// then records CANCELLED_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Only a successful write returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the storage field lets onDestroy see the save loader; it leaves it alone
			// while the status is SAVING.
			storage = new Playlist.PlaylistLoader(playlist);
	        if (storage == null)
				return;
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
		
	}
	
	/**
	 * The field is set first, then the preferences, so the service and outside readers end up with
	 * the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(Audioplayer_1588467470_30aec88118_PlaylistManager.STATUS_KEY, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus called after this
				// returns sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1588467470_30aec88118_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent
				.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1588467470_30aec88118_PlaylistManager.BROADCAST_ERROR);
		intent
				.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the service's current status, so receivers learn which step failed or was
		// cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
				intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
