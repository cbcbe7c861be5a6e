/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread,
 * with each Intent's action choosing the branch in onHandleIntent. Every step records a
 * PlaylistStatus through setStatus, which writes it to a private SharedPreferences file that
 * readStatus and the is... helpers poll. Results go out as local broadcasts: LOADED, EXPANDED or
 * SAVED on success, NOT_LOADED when a load yields nothing, ERROR otherwise. The static
 * currentPlaylist links the actions: LOAD and EXPAND replace it, EXPAND and SAVE read it. CANCEL
 * is acted on in onStartCommand, on the main thread.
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

// The playlist manager is an IntentService that loads, expands and saves
// playlists in the background. When starting a playlist-related operation an Intent
// is sent to the IntentService that completes it. The status of the operation is
// persisted in the shared preferences. When the operation completes or errors occur
// the result is sent as a local broadcast.
public class Audioplayer_1588467471_74f48dd224_PlaylistManager extends IntentService {
//region CONSTANTS & ENUMS
    // Actions with Intents
    private static final String KEY_PREFIX = "com.prilato.dragonball.Audioplayer_1588467471_74f48dd224.PlaylistManager";
    private static final String ACTION_LOAD = KEY_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = KEY_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = KEY_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = KEY_PREFIX + ".action.CANCEL";

    // Broadcasts When task has completed
    private static final String BR_PLAYLIST_LOADED = KEY_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BR_PLAYLIST_EXPANDED = KEY_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BR_PLAYLIST_SAVED = KEY_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BR_PLAYLIST_NOT_LOADED = KEY_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BR_ERROR = KEY_PREFIX + ".broadcast.ERROR";

    // Default values
    private static final long FRESH_TIMEOUT_MILLISECONDS = 24 * 60 * 60 * 1000;

    // Extra for intents
    private static final String EXTRA_MAX_AGE_MILLISECS
        = "com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME
        = "com.prilato.dragonball.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID
        = "com.prilato.dragonball.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
        = "com.prilato.dragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID
        = "com.prilato.dragonball.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
        = "com.prilato.dragonball.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.prilato.dragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.prilato.dragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS
        = "com.prilato.dragonball.PlaylistManager.extra.STATUS";

    // Persisted status keys
    private static final String STATUS_KEY = "STATUS";
//endregion

//region FIELDS
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile. The same loader field holds the loader for both a LOAD and a SAVE, so only
     * the latest one is reachable for cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; checked after loading and before and after
     * expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast report
     * its name, while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate; every broadcast helper depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
//endregion

//region STATIC METHODS. For creating intents for this IntentService
    /**
     * Creates an intent for the LOAD action.
     * When triggered loads the saved playlist with the given filename,
     * regardless of the age of the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent target this service directly, and the action string
        // routes it to the LOAD branch.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467471_74f48dd224_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness test in loadPlaylist, which applies only to a
        // positive limit; without this extra onHandleIntent would use the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No max age limit
        return intent;
    }

//endregion

//region GETTERS & SETTERS
    /**
     * Reads the status of the playlist manager and returns it from persistent memory.
     * @param context the context whose shared preferences hold the status
     * @return the last status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status was ever persisted.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
            KEY_PREFIX,
            Context.MODE_PRIVATE);
        // The literal key equals STATUS_KEY, which setStatus writes through persistStatus, and
        // both use KEY_PREFIX as the preferences file name.
        if (sp != null && sp.contains("STATUS")) {
            String statusString = sp.getString(
                "STATUS",
                status.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name; persistStatus only ever writes name() values.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Adds a trailing dot so callers can append their own key suffix inside this namespace.
     */
    public static String getKeyPrefix() {
        return KEY_PREFIX + ".";
    }

    /**
     * Sets the playlist that the EXPAND and SAVE actions operate on.
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value is shared by all service instances and lasts for the
        // process; the next EXPAND or SAVE reads it.
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast without a playlist id. Otherwise the status moves SAVING, then SAVED or
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, /* playlistId */ null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load; onDestroy skips cancelling it while the
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(p);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                // Status is set before broadcasting so the ERROR extra reports ERROR_SAVING rather
                // than SAVING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, /* playlistId */ null);
            }
        }
    }

    /**
     * Updates the field first, then persists, so broadcasts built afterwards and readers of the
     * preferences agree on the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, this.status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BR_PLAYLIST_SAVED);
        // IntentFilter matching requires every category of the intent to be listed in the filter,
        // so receivers must add CATEGORY_DEFAULT to their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            EXTRA_FILENAME,
            filename);
        broadcastManager.sendBroadcast(intent);
    }
//endregion

//region Helper Methods
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param context the context whose shared preferences hold the status
     * @return whether the persisted status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context the context whose shared preferences hold the status
     * @return whether the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted value, so the answer reflects the last setStatus call made by any
        // instance of this service.
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the read is cancelled, failed, stale, missing or unreadable. A cancelled
     * read leaves the status at LOADING; the other outcomes set FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillSecs) {
        // A fresh loader per call; keeping it in the field lets onStartCommand and onDestroy mark
        // it CANCELLED while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist p = null;
        try {
            // now is taken before the read, so time spent loading is not counted in the file age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled read returns without changing the status; onHandleIntent then sees
            // loader.isCancelled() and sets CANCELLED_LOADING.
            if (loader.isCancelled()) {
                // if cancelled you should return immediately
                return null;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // Example: now 100,000,000 and timestamp 10,000,000 give fileAge 90,000,000, above the
            // default 86,400,000, so STALE. A negative age, from a timestamp later than now, also
            // counts as stale; a limit of 0 or less skips the test.
            long fileAge = now - loader.timestamp;
            if (maxAgeMillSecs > 0 && (fileAge < 0 || fileAge > maxAgeMillSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // parsing
            p = loader.getPlaylist(this);
            // FRESH is set only after parsing succeeds, and AudioService is told before
            // onHandleIntent broadcasts LOADED.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(p);
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, apart from other read errors which give
            // ERROR_LOADING; both leave p null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously here on the worker thread, so readers of the
                // preferences see each status step in order.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status field, so setStatus must be called before this; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent =  new Intent();
        intent.setAction(BR_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
            EXTRA_STATUS,
            status.name());
        if (filename != null) {
            intent.putExtra(
                EXTRA_FILENAME,
                filename);
        }
        if (playlistId != null) {
            intent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
//endregion

//region Service Lifecycle Methods
    public Audioplayer_1588467471_74f48dd224_PlaylistManager() {
        // The name is used for the worker thread of the IntentService.
        super("Audioplayer_1588467471_74f48dd224_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop a load that is still in progress, unless a save is running
        if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isPending() || loader.isRunning())) {
            // Setting the state directly marks the loader cancelled; a running save is excluded by
            // the SAVING check.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                // Only a pending or running expander is cancelled; a finished one is left as is.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so pollers see LOADING even for a
                // request that then fails the filename check.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default; createLoadIntent always sets 0,
                // meaning no age limit.
                long maxAgeMillSecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    FRESH_TIMEOUT_MILLISECONDS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, /* playlistId */ null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillSecs);
                // Cancellation wins over the load result: even a loaded playlist is dropped and
                // reported as CANCELLED_LOADING through BR_ERROR.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, /* playlistId */ null);
                    return;
                }
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BR_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before broadcasting, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(
                        EXTRA_FILENAME,
                        filename);
                    broadcast.putExtra(
                        EXTRA_PLAYLIST_ID,
                        playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // Reached for NOT_FOUND, STALE and ERROR_LOADING; EXTRA_STATUS tells the
                    // receiver which one.
                    Intent broadcast  = new Intent();
                    broadcast.setAction(BR_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(
                        EXTRA_STATUS,
                        status.name());
                    broadcast.putExtra(
                        EXTRA_FILENAME,
                        filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static currentPlaylist; without a prior LOAD or
                // setCurrentPlaylist it fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null, /* playlistId */ null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                // Resource ids default to 0, which names no resource, and getStringArray throws
                // Resources.NotFoundException for it, so all four ids must be supplied.
                int filesResId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID,
                    0);
                int titlesResId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID,
                    0);
                int descriptionsResId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID,
                    0);
                int trackTypesResId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID,
                    0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string. A null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING,
                        false);
                Playlist expandedPlaylist = null;
                // Checked before building so no work is done when a cancel arrived while this
                // intent waited in the queue.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, playlistId);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a CANCEL or onDestroy can call cancel() on it
                        // during addTracks and build.
                        expander = new Playlist.PlaylistExpander(
                            sourcePlaylist.id,
                            sourcePlaylist.name);
                        if (expander != null) {
                            String[] filenames = resources
                                .getStringArray(filesResId);
                            String[] titles = resources
                                .getStringArray(titlesResId);
                            String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                .getStringArray(trackTypesResId);
                            // Metadata is copied from the source so the expanded playlist keeps
                            // its description, category, author and artwork.
                            Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            // The arrays go in a fixed order: files, titles, descriptions, track
                            // types, each read from the resource id given in the intent.
                            expandedPlaylist = playlistExpander
                                .addTracks(filenames, titles, descriptions,
                                   trackTypes).build();
                        }
                    }
                }
                // A cancel during building discards the result, even a non-null one.
                if (cancelled || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(/* filename */ null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BR_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on EXTRA_PLAYLIST_ID and later SAVE requests refer to the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(
                            EXTRA_PLAYLIST_ID,
                            currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // and then SAVED or ERROR for the same request.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // A null result, including when Resources was null, is reported as
                    // ERROR_EXPANDING with the source playlist's id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(/* filename */ null,
                        playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or
                // missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops the running work before it is queued
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set before signalling, so the worker's later checks see it even if the loader or
            // expander field is null.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels anything still pending or
            // running.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where
        // its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
//endregion
}
