/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Load reads a file, and its result is
 * checked against a maximum age. Expand rebuilds the current playlist with tracks taken from
 * string-array resources, and it can chain into a save. The playlist lives in a static field that
 * every instance and caller shares. Each step records a status both in a field and in private
 * SharedPreferences, so other components can poll progress through the static status helpers. A
 * cancel intent is handled on arrival in onStartCommand rather than waiting in the queue.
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

public class Audioplayer_1588467471_6694f75ac9_PlaylistManager extends IntentService {

	/**
	 * A value of zero or less turns the staleness check in loadPlaylist off. If the extra is
	 * absent, onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE = "com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.prilato.dragonball.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.prilato.dragonball.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.prilato.dragonball.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.dragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.broadcast.ERROR";
	/**
	 * Name of the private preferences file; the last status is stored in it under STATUS_PREF_KEY.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager";
	private final static String STATUS_PREF_KEY = "STATUS";

	// Variable to hold the current playlist
	private static Playlist _oPlaylist = null;

	// Loads and saves the playlist file
	private volatile Playlist.PlaylistLoader _oPlaylistStore;

	// Builds the full playlist from the resource arrays
	private volatile Playlist.PlaylistExpander _oPlaylistExpander;

	/**
	 * Mirrors the last status written by setStatus. The broadcast helpers copy its name into
	 * EXTRA_STATUS, so it must be set before they run.
	 */
	private volatile PlaylistStatus _eCurrentStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so once set it holds for the rest of this service instance.
	 */
	private volatile boolean _bCancelled;

	private LocalBroadcastManager _oLocalBroadcaster;

	/**
	 * Every ACTION_ constant above begins with this string, so receivers can match this service's
	 * actions and broadcasts by prefix.
	 */
	public static String getActionPrefix() {
		return "com.prilato.dragonball.Audioplayer_1588467471_6694f75ac9.PlaylistManager.";
	}

	/**
	 * commit writes synchronously, so a status is already stored before the next line of the
	 * caller, such as a broadcast, runs.
	 */
	private void putStatus(String sKey, PlaylistStatus eStatus) {
		SharedPreferences oPrefs = this.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (oPrefs != null) {
			SharedPreferences.Editor oPrefsEditor = oPrefs.edit();
			if (oPrefsEditor != null) {
				oPrefsEditor.putString(sKey, eStatus.name());
				oPrefsEditor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value is always a constant name
	 * written by putStatus, which valueOf turns back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper oWrapper) {
		PlaylistStatus eStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences oPrefs = oWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (oPrefs != null && oPrefs.contains(STATUS_PREF_KEY)) {
			String sStatus = oPrefs.getString(STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name());
			eStatus = PlaylistStatus.valueOf(sStatus);
		}
		return eStatus;
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; callers outside the service can
	 * only see the persisted one.
	 */
	private void setStatus(PlaylistStatus eStatus) {
		_eCurrentStatus = eStatus;
		putStatus(STATUS_PREF_KEY, eStatus);
	}

	static boolean isExpanding(ContextWrapper oWrapper) {
		return PlaylistStatus.EXPANDING == getStatus(oWrapper);
	}

	/**
	 * Each of these helpers does a fresh preferences read, so it reflects the status last
	 * committed by the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper oWrapper) {
		PlaylistStatus eStatus = getStatus(oWrapper);
		return PlaylistStatus.LOADING == eStatus
				|| PlaylistStatus.EXPANDING == eStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper oWrapper) {
		PlaylistStatus eStatus = getStatus(oWrapper);
		return PlaylistStatus.SAVING == eStatus
				|| PlaylistStatus.EXPANDING == eStatus;
	}

	/**
	 * Returns whatever was last set here or by a successful load or expand broadcast, or null if
	 * neither has happened.
	 */
	static Playlist getCurrentPlaylist() {
		return _oPlaylist;
	}

	static void setCurrentPlaylist(Playlist oPlaylist) {
		Audioplayer_1588467471_6694f75ac9_PlaylistManager._oPlaylist = oPlaylist;
	}

	/**
	 * Sets max age to 0, so a load started through this intent accepts a file of any age and can
	 * end only in FRESH, never STALE.
	 */
	static Intent createLoadIntent(Context oWrapper, String sFilename) {
		Intent oSendIntent = new Intent(ACTION_LOAD, null, oWrapper,
				Audioplayer_1588467471_6694f75ac9_PlaylistManager.class);
		oSendIntent.putExtra(EXTRA_FILENAME, sFilename);
		oSendIntent.putExtra(EXTRA_MAX_AGE,
				0L);
		return oSendIntent;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		_oLocalBroadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A playlist being saved is left alone, so destroying the service does not mark an
		// in-progress save as cancelled. A pending or running load is flagged CANCELLED.
		if (!PlaylistStatus.SAVING.equals(_eCurrentStatus)
				&& _oPlaylistStore != null) {
			if (_oPlaylistStore.isPending() || _oPlaylistStore.isRunning()) {
				_oPlaylistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (_oPlaylistExpander != null) {
			if (_oPlaylistExpander.isPending() || _oPlaylistExpander.isRunning()) {
				_oPlaylistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	public Audioplayer_1588467471_6694f75ac9_PlaylistManager() {
		super("Audioplayer_1588467471_6694f75ac9_PlaylistManager");
	}

	/**
	 * Runs on the worker thread, one intent after another. Every branch sets a status before it
	 * broadcasts, so each broadcast carries the status that matches it.
	 */
	@Override
	protected void onHandleIntent(Intent oIntent) {
		if (oIntent != null) {
			final String sAction = oIntent.getAction();
			if (ACTION_LOAD.equals(sAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String sFilename = oIntent.getStringExtra(EXTRA_FILENAME);
				final long nMaxAge = oIntent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if (sFilename == null || "".equals(sFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
				} else {
					Playlist oPlaylist = loadPlaylist(sFilename, nMaxAge);
					// The result counts only if nothing was cancelled. A null playlist then
					// becomes a not-loaded broadcast, which carries the reason such as STALE or
					// NOT_FOUND in its status.
					if (!_bCancelled && (_oPlaylistStore == null
							|| !_oPlaylistStore.isCancelled())
							&& (_oPlaylistExpander == null
							|| !_oPlaylistExpander.isCancelled())) {
						if (oPlaylist != null) {
							broadcastLoaded(sFilename, oPlaylist);
						} else {
							broadcastNotLoaded(sFilename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(sAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oPlaylist = null;
				// Expansion needs a current playlist. The snapshot keeps the id and metadata fixed
				// even if the static field changes during the build.
				final Playlist oOldPlaylist = _oPlaylist;
				if (oOldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String sId = oOldPlaylist.id;
				int nFilesResId = 0;
				int nTitlesResId = 0;
				int nDescriptionsResId = 0;
				int nTrackTypesResId = 0;
				boolean bSave = false;
				nFilesResId = oIntent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				nTitlesResId = oIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				nDescriptionsResId = oIntent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				nTrackTypesResId = oIntent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String sFilename = oIntent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so the flag is read; savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if (!"".equals(sFilename)) {
					bSave = oIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}
				if (_bCancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oOldPlaylist.id);
					return;
				} else {
					Resources oRes = getResources();
					if (oRes != null) {
						_oPlaylistExpander = new Playlist.PlaylistExpander(
								oOldPlaylist.id, oOldPlaylist.name);
						if (_oPlaylistExpander != null) {
							String[] oFiles = oRes.getStringArray(nFilesResId);
							String[] oTitles = oRes
									.getStringArray(nTitlesResId);
							String[] oDescriptions = oRes
									.getStringArray(nDescriptionsResId);
							String[] oTrackTypes = oRes
									.getStringArray(nTrackTypesResId);
							_oPlaylistExpander.author = oOldPlaylist.author;
							_oPlaylistExpander.artwork = oOldPlaylist.artwork;
							_oPlaylistExpander.description = oOldPlaylist.description;
							_oPlaylistExpander.category = oOldPlaylist.category;
							Playlist.PlaylistExpander oExpander = _oPlaylistExpander
									.addTracks(oFiles, oTitles, oDescriptions,
											oTrackTypes);
							oPlaylist = oExpander.build();
						}
					}
				}
				// Cancellation takes priority over a built playlist, so a result that arrives
				// after a cancel is discarded and never published.
				if (_bCancelled || (_oPlaylistExpander != null && _oPlaylistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sId);
				} else if (oPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the old playlist. broadcastExpanded then replaces
					// the shared playlist with the expanded one before receivers are notified.
					AudioService.onPlaylistExpanded(oOldPlaylist);
					broadcastExpanded(oPlaylist);
					if (bSave) {
						savePlaylist(oPlaylist, sFilename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sId);
				}
			} else if (ACTION_SAVE.equals(sAction)) {
				// While the status is SAVING, onDestroy does not flag the store cancelled. The
				// save uses the shared playlist, and a null playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist oPlaylist = _oPlaylist;
				final String sFilename = oIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oPlaylist, sFilename);

			} else if (ACTION_CANCEL.equals(sAction)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so a cancel takes effect even while
	 * another intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent oIntent, int nFlags, int nStartId) {
		if (oIntent != null) {
			final String sAction = oIntent.getAction();
			if (ACTION_CANCEL.equals(sAction)) {
				_bCancelled = true;
				if (_oPlaylistStore != null) {
					_oPlaylistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (_oPlaylistExpander != null) {
					_oPlaylistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed to super and queued, and onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(oIntent, nFlags, nStartId);
	}

	/**
	 * Called from the save action and after an expand. In the expand case the status goes
	 * EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist oPlaylist, String sFilename) {
		if (oPlaylist == null || sFilename == null || "".equals(sFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader, so onDestroy and onStartCommand always act on the most
		// recent store.
		_oPlaylistStore = new Playlist.PlaylistLoader(oPlaylist);
		if (_oPlaylistStore == null) {
			return;
		}
		try {
			_oPlaylistStore.save(this, sFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(sFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(sFilename, null);
		}
	}

	private void broadcastLoaded(String sFilename, Playlist oPlaylist) {
		if (oPlaylist != null) {
			Intent oSendIntent = new Intent();
			oSendIntent.setAction(ACTION_PLAYLIST_LOADED);
			oSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so a receiver that calls
			// getCurrentPlaylist sees the newly loaded one.
			_oPlaylist = oPlaylist;
			oSendIntent.putExtra(EXTRA_FILENAME, sFilename);
			oSendIntent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
			_oLocalBroadcaster.sendBroadcast(oSendIntent);
		}

	}

	private void broadcastNotLoaded(String sFilename) {
		Intent oSendIntent = new Intent();
		oSendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		oSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		oSendIntent.putExtra(EXTRA_STATUS, _eCurrentStatus.name());
		oSendIntent.putExtra(EXTRA_FILENAME, sFilename);
		_oLocalBroadcaster.sendBroadcast(oSendIntent);
	}

	private void broadcastSaved(String sFilename) {
		Intent oSendIntent = new Intent();
		oSendIntent.setAction(ACTION_PLAYLIST_SAVED);
		oSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		oSendIntent.putExtra(EXTRA_FILENAME, sFilename);
		_oLocalBroadcaster.sendBroadcast(oSendIntent);
	}

	/**
	 * The filename and id extras are added only when non-null, so receivers must allow either to
	 * be missing.
	 */
	private void broadcastError(String sFilename, String sId) {
		Intent oSendIntent = new Intent();
		oSendIntent.setAction(ACTION_ERROR);
		oSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		oSendIntent.putExtra(EXTRA_STATUS, _eCurrentStatus.name());
		if (sFilename != null) {
			oSendIntent.putExtra(EXTRA_FILENAME, sFilename);
		}
		if (sId != null) {
			oSendIntent.putExtra(EXTRA_PLAYLIST_ID, sId);
		}
		_oLocalBroadcaster.sendBroadcast(oSendIntent);
	}

	private void broadcastExpanded(Playlist oPlaylist) {
		if (oPlaylist != null) {
			Intent oSendIntent = new Intent();
			oSendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			oSendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			_oPlaylist = oPlaylist;
			oSendIntent.putExtra(EXTRA_PLAYLIST_ID, oPlaylist.id);
			_oLocalBroadcaster.sendBroadcast(oSendIntent);
		}

	}

	/**
	 * Returns a playlist only when the file loads, the load is not cancelled and the file is fresh
	 * enough. In every other case it returns null and leaves the reason in the status. A cancelled
	 * load that did not fail leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String sFilename, long nMaxAge) {
		_oPlaylistStore = new Playlist.PlaylistLoader();
		// A local, not the static field: the shared playlist changes only when
		// broadcastLoaded runs.
		Playlist oPlaylist = null;
		if (_oPlaylistStore != null) {
			try {
				// The time is taken before loading starts, so slow file reading does not add to
				// the file's measured age.
				long nCurrentTime = System.currentTimeMillis();
				_oPlaylistStore.load(this, sFilename);
				if (_oPlaylistStore.isCancelled() || _oPlaylistStore.hasFailed()) {
					// Error loading or cancelled
					if (_oPlaylistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with nMaxAge at one day (86,400,000 ms) and a timestamp
					// 90,000,000 ms old, the difference exceeds the limit and the result is STALE.
					// A timestamp in the future gives a negative difference and is treated as
					// STALE as well.
					long _nDiff = nCurrentTime - _oPlaylistStore.timestamp;
					if (nMaxAge > 0
							&& (_nDiff < 0 || _nDiff > nMaxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						oPlaylist = _oPlaylistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Store a copy in AudioService as well
						AudioService.onPlaylistLoaded(oPlaylist);

					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its parent type, so a missing file is reported as
				// NOT_FOUND rather than as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return oPlaylist;
	}
}
