/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change is held in a field and
 * also written to private SharedPreferences, so the static query methods can report progress from
 * any component without holding the service. The current playlist lives in a static field: it is
 * set by a successful load or expand, and expand and save both work from it. A cancel request is
 * handled in onStartCommand on the main thread, before the request is queued, so it can flag and
 * stop a load or expand that is already running on the worker.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist loading, expanding and saving is done on a separate thread using an IntentService,
 * so that it's not done on the UI thread in Android's main loop.
 */
public class Audioplayer_1588467472_10573919c8_PlaylistManager extends IntentService {
    /**
     * Serves as both the SharedPreferences file name and the root of every action and broadcast
     * name.
     */
    private static final String PREFIX = "com.prilato.dragonball.Audioplayer_1588467472_10573919c8.PlaylistManager";

    /**
     * Returns PREFIX with a trailing dot added.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }
    public static final String BROADCAST_PREFIX = PREFIX + ".broadcast.";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Inbound extras
    public static final String EXTRA_FILENAME = "com.prilato.dragonball.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long value. When the extra is absent, onHandleIntent uses 24 hours; a value of zero or
     * below turns off the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only takes effect on an expand, and only if the FILENAME extra is not an empty string; a
     * missing filename still passes and then fails in savePlaylist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.dragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Outbound extras
    public static final String EXTRA_PLAYLIST_ID = "com.prilato.dragonball.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.prilato.dragonball.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The stored value is the enum's name() string, which readStatus turns back into the enum with
     * valueOf.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance. It is written by setCurrentPlaylist and the
     * two success broadcasts, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    public Audioplayer_1588467472_10573919c8_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1588467472_10573919c8_PlaylistManager.class.getSimpleName());
    }
    /**
     * In-memory copy of the last persisted status; broadcastError and onDestroy read this copy
     * rather than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The worker thread replaces these objects while onStartCommand and onDestroy read them on the
     * main thread, so both fields are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588467472_10573919c8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero skips the staleness check, so a playlist loaded through this intent is
        // never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Only a cancel
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before the load starts, so time spent loading does not add to
                // the playlist's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // See if the Playlist file is too old.
                    long ageOfPlaylist = now - loader.timestamp;
                    // Worked case: with maxAge 86,400,000 and a file timestamp 90,000,000 ms older
                    // than now, the age exceeds the limit and the result is STALE with a null
                    // return. A timestamp in the future gives a negative age, which also counts as
                    // stale.
                    if (maxAgeMilliSecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMilliSecs)) {
                        // Playlist is too old, if non-zero max age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it reflects the last status written by any instance and
     * returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error
        // broadcast without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field with one that wraps the playlist. A later cancel or
            // onDestroy therefore acts on the save loader, but onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Status is always changed through this method, so the field and the stored copy stay in step.
     * commit() writes synchronously, which is acceptable because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * These checks read the persisted status, so they report in-progress states from outside the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers rely on this manager. onCreate runs before any onHandleIntent
        // call, so it is set before they are used.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING, which lets a save in
        // progress finish. A running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24l * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive through the flag or by marking the loader or expander
                    // directly, so all three are checked.
                    boolean canceled = (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()));
                    if (canceled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent pnbIntent = new Intent();
                        pnbIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        pnbIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        pnbIntent.putExtra(EXTRA_STATUS, status.name());
                        pnbIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(pnbIntent);
                    } else {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without any attempt
                    // to read a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable hides the static field of the same name and holds the
                // playlist as it was before expansion.
                Playlist currentPlaylist = Audioplayer_1588467472_10573919c8_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String currentPlaylistID = currentPlaylist.id;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    // All four resource ids must be supplied: a missing one reads as 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException.
                    int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
                    if (!"".equals(saveAsFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Stops before any resources are read if a cancel has already arrived.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The new expander keeps the current playlist's id and name, and
                                // the next lines copy its metadata, so the expanded playlist keeps
                                // the same identity.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                                if (expander != null) {
                                    String[] expFileList = resources.getStringArray(fileResID);
                                    String[] expTitleList = resources.getStringArray(titleResID);
                                    String[] expDescrList = resources.getStringArray(descrResID);
                                    String[] expTrackTypeList = resources.getStringArray(trackTypeResID);
                                    expander.description = currentPlaylist.description;
                                    expander.category = currentPlaylist.category;
                                    expander.author = currentPlaylist.author;
                                    expander.artwork = currentPlaylist.artwork;
                                    // addTracks returns the expander itself, so build() runs on
                                    // the same object.
                                    expandedPlaylist = expander.addTracks(expFileList, expTitleList,
                                            expDescrList, expTrackTypeList)
                                            .build();
                                }
                            }
                        }
                    }

                    // Checked again after the build, because a cancel may have arrived while the
                    // tracks were being added.
                    boolean canceled = cancelled || (expander != null && expander.isCancelled());
                    if (canceled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistID);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist object. The broadcast on the
                        // next line then makes the expanded playlist the static current one.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        // A save after expanding happens only when the expansion succeeded, and it
                        // saves the expanded playlist.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAsFilename);
                        }
                    }
                } else {
                    // An expand request with no current playlist fails at once and sends no id or
                    // filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if its inputs are invalid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audioplayer_1588467472_10573919c8_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // At this point the only action is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before IntentService queues
        // it. That is the only way a cancel can reach a job that is still running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The loader and expander are marked first so that the running job sees the cancel
                // before the stop takes effect.
                stopSelf();
            }
        }
        // The superclass queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // Uses the same file name and mode as readStatus, so the static queries see what is
        // written here.
        SharedPreferences prefs = this.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent plIntent = new Intent();
            plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            plIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is updated before the broadcast, so receivers calling
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            plIntent.putExtra(EXTRA_FILENAME, filename);
            plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(plIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent psIntent = new Intent();
        psIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        psIntent.addCategory(Intent.CATEGORY_DEFAULT);
        psIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(psIntent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent peIntent = new Intent();
            peIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            peIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers of the expanded broadcast get only the id and read the playlist through
            // getCurrentPlaylist, so it must be set first.
            currentPlaylist = expandedPlaylist;
            peIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(peIntent);
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field as it stands, so setStatus must be called before this method
        // for the status to name the failure.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id are added only when non-null; callers pass whichever one
        // identifies the failed request.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
