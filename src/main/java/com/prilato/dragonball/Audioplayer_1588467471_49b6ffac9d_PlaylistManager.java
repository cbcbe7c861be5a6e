/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions start with the shared action
 * prefix. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can tell from any context whether loading, expanding or
 * saving is under way. A static current playlist links the flows: a successful load or expand
 * stores it before broadcasting, and expand and save both read it. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander;
 * the worker checks these once its work returns.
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

public class Audioplayer_1588467471_49b6ffac9d_PlaylistManager extends IntentService {
    private static final String ACTION_BASE = "com.prilato.dragonball.Audioplayer_1588467471_49b6ffac9d.PlaylistManager.";
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_BASE = "com.prilato.dragonball.PlaylistManager.";
    
    /**
     * Actions and broadcasts share this prefix, so a receiver can match any broadcast from this
     * service by checking that its action starts with the returned string.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }
    private static final String PREFS = "com.prilato.dragonball.Audioplayer_1588467471_49b6ffac9d.PlaylistManager";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * Key under which the status name is stored in the PREFS file; setStatus writes it and
     * loadStatus reads it.
     */
    private static String STATUS = "STATUS";
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
     * it belongs to one instance, and a new service instance starts uncancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    /**
     * Replaced by each load or save on the worker thread and read by onStartCommand and onDestroy
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is what later expand and save
     * requests act on.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    
    public Audioplayer_1588467471_49b6ffac9d_PlaylistManager() {
        super("Audioplayer_1588467471_49b6ffac9d_PlaylistManager");
        
        // Only the in-memory field starts as UNKNOWN; the persisted status keeps its last value
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the maximum age to 0, so the load accepts a playlist of any age, while a load intent
     * without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent;
        
        intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588467471_49b6ffac9d_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    /**
     * Returns null when the load is cancelled, failed, stale or hits an IO error. Only a
     * successful load sets FRESH and calls AudioService. After a cancel the caller's LOADING
     * status is left as is; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist;
        long age, loadTimePoint;
        
        playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader == null) {
            return playlist;
        }
        
        try {
            // Taken before loading starts, so the age is measured from the moment of the request.
            loadTimePoint = System.currentTimeMillis();
            
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            
            // For example, with a limit of 86,400,000 ms, a start time of 100,000,000 and a
            // timestamp of 5,000,000, the age is 95,000,000 and the result is STALE; a timestamp
            // later than the start time gives a negative age, which is also STALE.
            age = loadTimePoint - loader.timestamp;
            
            // A non-positive maximum age accepts a playlist of any age
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                
                return playlist;
            }
            
            playlist = loader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            // AudioService learns of the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass and Java rejects a catch that can never be reached.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences preferences;

        status = PlaylistStatus.UNKNOWN;
        
        // Uses the caller's context, so it reads the same private preferences file that saveStatus
        // writes.
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                // valueOf needs the stored name to match a PlaylistStatus constant exactly.
                String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        
        return status;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        
        Audioplayer_1588467471_49b6ffac9d_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast that carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Storing the save loader in the shared field lets onDestroy find it; onDestroy leaves
            // it running while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            
            try {
                loader.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                
                broadcastPlaylistSaved(filename);
                
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        broadcastError(filename, null);
    }
    
    /**
     * The field serves onDestroy and the broadcasts, and the persisted copy serves the static
     * status helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        
        saveStatus(STATUS, newStatus);
    }
    
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences;

        preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status helper called right afterwards reads
                // the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the status name so receivers can tell which failure happened; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static playlist is set before sending, so a receiver that calls getCurrentPlaylist
        // gets the one this broadcast announces.
        Audioplayer_1588467471_49b6ffac9d_PlaylistManager.currentPlaylist = playlist;

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Sent for a stale, missing or unreadable playlist; the status extra tells these cases apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;
        
        intent = new Intent();
        
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        Audioplayer_1588467471_49b6ffac9d_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        
        broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * All three checks read the persisted status, so they can report a state left behind by an
     * earlier service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        status = Audioplayer_1588467471_49b6ffac9d_PlaylistManager.loadStatus(context);
        
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        status = Audioplayer_1588467471_49b6ffac9d_PlaylistManager.loadStatus(context);
        
        // An expansion counts as loading here as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        status = Audioplayer_1588467471_49b6ffac9d_PlaylistManager.loadStatus(context);
        
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast method needs this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; other loader work is cancelled
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
           // The state is set directly, and a pending or running loader is marked cancelled unless
           // the status is SAVING.
           loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent == null) {
            return;
        }
        
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms; the L
            // suffix keeps the product a long.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);
            
            Playlist playlist = null;
            
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilliSecs);                
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                
                broadcastError(filename, null);
                
                return;
            }
            
            // loadPlaylist leaves the status at LOADING after a cancel, so this is where
            // CANCELLED_LOADING is recorded before the error broadcast.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                
                broadcastError(filename, null);
                
                return;
            }
            
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            }
            else {
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            Playlist expandedPlaylist;

            // A local copy of the static playlist is used for the rest of the expansion.
            Playlist currentPlaylist = Audioplayer_1588467471_49b6ffac9d_PlaylistManager.currentPlaylist;
            
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                
                broadcastError(null, null);
                
                return;
            }
            
            String playlistId = currentPlaylist.id;
            
            expandedPlaylist = null;

            String[] fileRefs = null;
            String[] titleRefs = null;
            String[] descriptionRefs = null;
            String[] trackTypeRefs = null;
            
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            
            // Each resource id defaults to 0 when the intent lacks that extra.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Only an empty filename turns saving off; a null filename is passed on, and
            // savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename)) {
                saveAfterExpanding = false;
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null) {
                Resources res = getResources();
                
                if (res != null) {
                    // The expander is built from the current playlist's id and name, gets its
                    // description, category, author and artwork, and then receives the four string
                    // arrays in file, title, description and track-type order before build.
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                    
                    if (expander != null) {
                        fileRefs = res.getStringArray(filesResId);
                        titleRefs = res.getStringArray(titlesResId);
                        descriptionRefs = res.getStringArray(descriptionsResId);
                        trackTypeRefs = res.getStringArray(trackTypesResId);

                        expander.description = currentPlaylist.description;
                        expander.category = currentPlaylist.category;
                        expander.author = currentPlaylist.author;
                        expander.artwork = currentPlaylist.artwork;

                        expandedPlaylist = expander.addTracks(fileRefs, titleRefs, descriptionRefs, trackTypeRefs).build();
                    }
                }
            }
            
            // Checked after the expansion returns, so a cancel that arrives during addTracks or
            // build still discards the result.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }
            
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
            
                AudioService.onPlaylistExpanded(currentPlaylist);
                
                if (expandedPlaylist != null) {
                    broadcastPlaylistExpanded(expandedPlaylist);
                }
                
                // Saving sets its own statuses, so the persisted status ends as SAVED or
                // ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // A null current playlist reaches savePlaylist and ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(Audioplayer_1588467471_49b6ffac9d_PlaylistManager.currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
           // Cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader and expander while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
