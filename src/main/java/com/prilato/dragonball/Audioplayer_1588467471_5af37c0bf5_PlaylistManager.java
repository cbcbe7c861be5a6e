/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports their outcomes through local broadcasts. A load reads a playlist file with a
 * Playlist.PlaylistLoader, may reject it as stale by age, and publishes it. An expand rebuilds the
 * current playlist from four string-array resources with a Playlist.PlaylistExpander and can then
 * save it, while a save writes the current playlist to a named file. The loaded or expanded
 * playlist is kept in a static field that other components read after the matching broadcast, and
 * each status change is also committed to private shared preferences so the static helpers can
 * report progress without a service instance. A cancel request sets volatile flags that the worker
 * checks after its long steps.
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

/**
 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, which is
 * why the fields both of them touch are volatile.
 */
public class Audioplayer_1588467471_5af37c0bf5_PlaylistManager extends IntentService {
    /**
     * Serves both as the shared-preferences file name for the persisted status and, with a
     * trailing dot, as the prefix of every action and broadcast string here.
     */
    private static final String ACTION_BASE = "com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager";
    private static final String ACTION_LOAD = "com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.prilato.dragonball.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.dragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.prilato.dragonball.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.prilato.dragonball.PlaylistManager.extra.STATUS";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Outlives any single service instance; it is written after a successful load or expand and
     * read by the EXPAND and SAVE handlers, so one of those must supply a playlist first.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each load and each save, so a cancel or onDestroy reaches whichever loader was
     * created last.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never reset, so later LOAD and EXPAND requests handled by
     * the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read it to fill their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1588467471_5af37c0bf5_PlaylistManager() {
        super("Audioplayer_1588467471_5af37c0bf5_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD request whose max age of 0 turns off the staleness check in
     * loadPlaylist, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467471_5af37c0bf5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet; valueOf throws
     * IllegalArgumentException for text that is not an enum name, and persistStatus only ever
     * writes enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading, so callers waiting for a usable playlist keep waiting through
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Busy means SAVING or EXPANDING; LOADING on its own does not count.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1588467471_5af37c0bf5_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Lets receivers match the broadcast actions, which all start with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every broadcast sent from the worker thread; getInstance returns the
        // process-wide instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves a loader alone while status is SAVING so the write is not marked cancelled;
        // otherwise a running or pending loader is marked cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
            fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than in onHandleIntent because this runs before the intent is
        // queued, so the flags reach a request that is still in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with requests still queued, which
            // leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still queued; onHandleIntent matches none of its branches and
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoading reports true for the whole file read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a one-day limit; createLoadIntent always
                // passes 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the read returns, so a cancelled load discards any playlist it
                // read and ends as CANCELLED_LOADING.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastLoadedPlaylist(filename, playlist);
                } else {
                    // Reached when loadPlaylist returned null with STALE, NOT_FOUND or
                    // ERROR_LOADING; the status extra tells receivers which one.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must have supplied one.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each resource id defaults to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must send
                // all four.
                int localPlaylistFilesResId = intent.getIntExtra("com.prilato.dragonball.PlaylistManager.extra.FILES_RES_ID", 0);
                int localPlaylistTitlesResId = intent.getIntExtra("com.prilato.dragonball.PlaylistManager.extra.TITLES_RES_ID", 0);
                int localPlaylistDescriptionsResId = intent.getIntExtra("com.prilato.dragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int localPlaylistTrackTypesResId = intent.getIntExtra("com.prilato.dragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String customFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(customFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the long build so a concurrent cancel or
                        // onDestroy can reach it.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] localPlaylistFiles = resources.getStringArray(localPlaylistFilesResId);
                        String[] localPlaylistTitles = resources.getStringArray(localPlaylistTitlesResId);
                        String[] localPlaylistDescriptions = resources.getStringArray(localPlaylistDescriptionsResId);
                        String[] localPlaylistTrackTypes = resources.getStringArray(localPlaylistTrackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        // Passes the original playlist's description, artwork, category and author
                        // on to the expander, since its constructor takes only the id and name.
                        playlistExpander.description = playlist.description;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.category = playlist.category;
                        playlistExpander.author = playlist.author;
                        expandedPlaylist = playlistExpander.addTracks(localPlaylistFiles, localPlaylistTitles, localPlaylistDescriptions, localPlaylistTrackTypes).build();
                    }
                }
                // Checked again because a cancel can arrive while addTracks and build are running.
                if (cancelled || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist object, while the static field
                    // and the broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpandedPlaylist(expandedPlaylist);
                    // Saving comes after the expanded broadcast, so receivers see
                    // PLAYLIST_EXPANDED before any saved or error broadcast for the save.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, customFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing filename ends
                // as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the read finished without cancellation or failure and passed
     * the age check; otherwise it returns null, with NOT_FOUND, STALE or ERROR_LOADING set for a
     * missing, old or unreadable file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long age;
        Playlist playlist = null;
        this.fileHandler = new Playlist.PlaylistLoader();
        if (this.fileHandler != null) {
            try {
                // Taken before the read, so the age is measured from the start of the load rather
                // than its end.
                long now = System.currentTimeMillis();
                this.fileHandler.load(this, filename);
                if (!this.fileHandler.isCancelled() && !this.fileHandler.hasFailed()) {
                    // Example: timestamp 1,000, now 90,000 and max age 60,000 give an age of
                    // 89,000, which is greater than 60,000, so the result is STALE.
                    age = now - this.fileHandler.timestamp;
                    // A positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
     * error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (!(playlist == null || filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces fileHandler, and onDestroy leaves it alone because status
            // is SAVING.
            this.fileHandler = new Playlist.PlaylistLoader(playlist);
            try {
                this.fileHandler.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (saved) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are updated together, so broadcasts from this instance and the
     * static readStatus helpers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value; it runs on the worker thread, where blocking does not stall the UI.
                editor.commit();
            }
        }
    }

    private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // The static playlist is set before sending so a receiver calling getCurrentPlaylist
            // gets this playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // Set before sending for the same reason, so receivers read the expanded playlist.
            setCurrentPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status extra comes from the current field, so callers set the error status before
     * calling this; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.prilato.dragonball.Audioplayer_1588467471_5af37c0bf5.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }
}
