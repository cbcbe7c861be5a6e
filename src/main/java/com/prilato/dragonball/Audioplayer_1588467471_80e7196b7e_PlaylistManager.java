/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can read it through the static status helpers.
 * The playlist that was last loaded or expanded is kept in a static field, so a later EXPAND or
 * SAVE intent works on it. A CANCEL intent is acted on in onStartCommand, on the main thread, by
 * flagging the running loader or expander, because the worker would only reach it after the queued
 * requests.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.prilato.dragonball.Playlist.PlaylistExpander;
import com.prilato.dragonball.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588467471_80e7196b7e_PlaylistManager extends IntentService {
private static final String PREFS_NAME = "com.prilato.dragonball.Audioplayer_1588467471_80e7196b7e.PlaylistManager";

/**
 * Every action and broadcast name is built from getPrefix(), which a static initializer can call
 * because it is itself static.
 */
private static final String ACTION_LOAD = getPrefix()+"action.LOAD";
private static final String ACTION_SAVE = getPrefix()+"action.SAVE";
private static final String ACTION_EXPAND = getPrefix()+"action.EXPAND";
private static final String ACTION_CANCEL = getPrefix()+"action.CANCEL";

private static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+"broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+"broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+"broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_ERROR = getPrefix()+"broadcast.ERROR";

/**
 * Extra keys use a different stem from the action names; senders and receivers must use these
 * exact constants.
 */
private static final String EXTRA_FILENAME = "com.prilato.dragonball.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_FILES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.prilato.dragonball.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.prilato.dragonball.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
private static final String EXTRA_TRACK_TYPES_RES_ID =  "com.prilato.dragonball.PlaylistManager.extra.TRACK_TYPES_RES_ID";
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prilato.dragonball.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
private static final String EXTRA_PLAYLIST_ID = "com.prilato.dragonball.PlaylistManager.extra.PLAYLIST_ID";
private static final String EXTRA_STATUS = "com.prilato.dragonball.PlaylistManager.extra.STATUS";

/**
 * Static, so it outlives one service instance: the playlist loaded in one run is the one a later
 * EXPAND or SAVE run works on, within the same process.
 */
private static Playlist loadedPlaylist;

/**
 * Written on the worker thread and read in onDestroy on the main thread, hence volatile; setStatus
 * keeps it in step with the stored preference.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * Replaced by each load and each save, so cancel and onDestroy act on whichever loader ran last.
 */
private volatile PlaylistLoader loader;
private volatile PlaylistExpander expander;
/**
 * Once set by a CANCEL intent it is never cleared, so any request this instance still handles
 * takes its cancelled branch.
 */
private volatile boolean cancelled;
private android.support.v4.content.LocalBroadcastManager broadcastManager;

public Audioplayer_1588467471_80e7196b7e_PlaylistManager() {
    super(Audioplayer_1588467471_80e7196b7e_PlaylistManager.class.getSimpleName());
}

public static String getPrefix() {
    return "com.prilato.dragonball.Audioplayer_1588467471_80e7196b7e.PlaylistManager.";
}

@Override
public void onCreate() {
    super.onCreate();
    // Created here so that the broadcast helpers can use it for every request.
    this.broadcastManager =
            android.support.v4.content.LocalBroadcastManager.getInstance (this);
}

@Override
public void onDestroy() {
    /*
     * Playlist can't be canceled mid-save
     */
    
    if (this.status != PlaylistStatus.SAVING) {
        
        if (this.loader != null) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
    }
    if (this.expander != null) {
        if (this.expander.isRunning() || this.expander.isPending()) {
            this.expander.cancel();
        }
    }
    
    super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no max-age extra the limit is one day; createLoadIntent passes 0, which turns
            // the age check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                
                this.broadcastError(filename, null);
                return;
            }
            
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
            // The loader's cancelled check covers a load that returned null without setting a
            // status. An expander left from an earlier EXPAND in this instance also counts.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
                
            } else if (playlist != null) {
                
                // Repeats the outer test, so this block always runs when reached.
                if (playlist != null) {
                    /*
                     * Playlist was loaded
                     */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                
            } else {
                // The playlist came back null without a cancel. The status extra then says why:
                // NOT_FOUND, STALE or ERROR_LOADING, as set in loadPlaylist.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            
            Playlist playlist = getLoadedPlaylist();
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            
            // Each resource id is 0 when its extra is absent, and is passed to getStringArray as
            // it is.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename gets past this test, because "" never equals null, so with the flag
            // set savePlaylist is reached and reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(saveFilename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            Playlist expandedPlaylist = null;
            // A CANCEL that arrived before this intent was handled stops the expansion before any
            // work starts.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                Resources r = this.getResources();
                if (r != null) {
                    // A new expander per request copies the source playlist's id, name and
                    // metadata, then takes the track arrays in file, title, description, type
                    // order.
                    this.expander = new PlaylistExpander(playlist.id,
                            playlist.name);
                    if (this.expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypesArray = r.getStringArray(trackTypesResId);
                        this.expander.author = playlist.author;
                        this.expander.artwork = playlist.artwork;
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        expandedPlaylist =
                                this.expander.addTracks(files, titles, descriptions,
                                        trackTypesArray).build();
                    }
                }
            }
            
            // Checked again after building, because a CANCEL can arrive on the main thread while
            // addTracks runs.
            if (this.cancelled || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                
                // Receives the playlist as it was before expansion, not expandedPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                
                if (expandedPlaylist != null) {
                    /*
                     * Playlist was expanded
                     */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded result replaces the shared playlist, so a later SAVE writes the
                    // expanded version.
                    loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                
                // Runs after the EXPANDED broadcast, so receivers see the expansion before any
                // SAVED or error broadcast from the save.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, saveFilename);
                }
                
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            
        } else if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            
            String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = getLoadedPlaylist();
                    // A null loaded playlist or a missing filename is handled inside savePlaylist
                    // as ERROR_SAVING.
                    this.savePlaylist(playlist, filename);
            
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as each intent arrives, before the worker dequeues it, so cancelling
    // can stop work already in progress.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        this.cancelled = true;
        if (this.loader != null) {
            this.loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null) {
            this.expander.cancel();
        }
        // stopSelf() without a start id asks the service to stop even though other requests are
        // still pending.
        this.stopSelf();
    }
    // The base IntentService queues the intent for onHandleIntent and supplies the return value.
    return super.onStartCommand(intent, flags, startId);
}

private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist;
    this.loader = new PlaylistLoader();
    if (this.loader == null) {
        return null;
    }
    PlaylistStatus errorStatus = null;
    try {
        // The time is taken before loading, so the time spent reading the file does not add to the
        // age. Example: a timestamp 90000000 ms old against the one-day limit of 86400000 gives
        // STALE.
        final long nowMillisecs = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled load returns null with the status left at LOADING; onHandleIntent then spots
        // the cancel through the loader.
        if (this.loader.isCancelled() || this.loader.hasFailed()) {
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
        }
        final long ageMillisecs = nowMillisecs - this.loader.timestamp;
        // A timestamp later than now gives a negative age, which is also treated as stale whenever
        // a limit is set; a limit of 0 or less accepts any age.
        if (maxAgeMillisecs > 0 &&
                (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            this.setStatus(PlaylistStatus.STALE);
            return null;
        }
        playlist = this.loader.getPlaylist(this);
        this.setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
    } catch (FileNotFoundException fnfe) {
        errorStatus = PlaylistStatus.NOT_FOUND;
    } catch (IOException ioe) {
        ioe.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    if (errorStatus != null) {
        this.setStatus(errorStatus);
    }
    return null;
}

private void savePlaylist(Playlist playlist, String filename) {
    // Both the SAVE action and the save after expanding pass through here, so both get the same
    // check for a missing playlist or filename.
    if (playlist == null || filename == null || "".equals(filename)) {
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
        return;
    }
    this.setStatus(PlaylistStatus.SAVING);
    
    // The new loader replaces the field, so onDestroy now sees this saving loader and, while
    // status is SAVING, leaves it running.
    this.loader = new PlaylistLoader(playlist);
    if (this.loader == null) {
        return;
    }
    try {
        this.loader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        // Only sent after save returns without an IOException.
        this.broadcastSaved(filename);
    } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
        return;
    }
}

private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(broadcast);
}

private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the current status field, so setStatus must run before this call for the extra to give
    // the right cause.
    broadcast.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
        broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
}

private void setStatus(PlaylistStatus status) {
    this.status = status;
    // Saved under the key "STATUS" each time, so only the latest state is kept.
    this.putStatusPref("STATUS", status);
}

private void putStatusPref(String key, PlaylistStatus value) {
    SharedPreferences prefs =
            this.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, value.name());
            // commit() writes the value before returning, so a reader on another thread sees the
            // new status at once.
            editor.commit();
        }
    }
}

/**
 * Gives UNKNOWN when nothing has been stored yet; otherwise valueOf turns the stored enum name
 * back into the constant that putStatusPref wrote.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME,
                    Context.MODE_PRIVATE);
    if (prefs != null) {
        if (prefs.contains("STATUS")) {
            String value = prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
    }
    return status;
}

/**
 * Plain static access with no locking; the worker thread writes the field that callers read here.
 */
static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
}

static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
}

/**
 * Max age 0 disables the staleness check, so a load from this intent accepts a file of any age.
 */
static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467471_80e7196b7e_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(
            EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
}

static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.EXPANDING;
}

static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // Expanding counts as loading here, so callers see the playlist as still busy until expansion
    // ends.
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
}

static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // SAVING and EXPANDING both count, since an expand can be followed by a save in the same
    // request.
    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
}
}
