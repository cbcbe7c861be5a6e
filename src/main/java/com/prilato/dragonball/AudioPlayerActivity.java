/*
 * onCreate registers a local receiver, binds AudioCacheService, and then either shows the playlist
 * the subclass's manager already holds or asks the manager to load it from its file. A
 * PLAYLIST_NOT_LOADED reply rebuilds the playlist from resources through an EXPAND request, and
 * any other playlist reply redraws the list; track changes from AudioService only refresh the
 * now-playing label. Taps start or stop playback, the context menu drives the cache service, and
 * track info runs through AudioInfoLoader and back onto the main thread. Subclasses supply the
 * manager's intents and playlist, and optionally the info listeners.
 */
package com.prilato.dragonball;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What all ten players do: show the playlist of their own PlaylistManager, play a tapped track,
 * open track info in dialogs 3 and 2, and keep offline copies through the audio cache.
 */
abstract class AudioPlayerActivity extends Activity
{
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_INFO = 3;

    private static final int MENU_TRACK_INFO = 1;
    private static final int MENU_DOWNLOAD = 2;
    private static final int MENU_CANCEL_DOWNLOAD = 3;
    private static final int MENU_DELETE_DOWNLOAD = 4;

    /**
     * Extra names use this fixed prefix, whatever managerPrefix a subclass passes.
     */
    private static final String EXTRA_PREFIX = "com.prilato.dragonball.PlaylistManager.extra.";
    private static final String EXTRA_FROM_URI = "com.prilato.dragonball.extra.FROM_URI";
    /**
     * Suffixed with DOWNLOAD or DELETE to form the actions sent to AudioCacheService.
     */
    private static final String CACHE_ACTION_PREFIX = "com.prilato.dragonball.AudioCache.action.";

    private final Class<?> managerClass;
    private final String managerPrefix;
    private final int playlistRes;
    private final int filesRes;
    private final int titlesRes;
    private final int descriptionsRes;
    private final int trackTypesRes;

    private String playlistId;
    /**
     * Set from the manager by showPlaylist; taps and the context menu read positions in it.
     */
    private Playlist playlist;
    private ListView trackList;
    private TextView nowPlaying;
    /**
     * Starts as six nulls; onCreateDialog reads indexes 0 to 5, so every setTrackInfoFields call
     * needs at least six fields.
     */
    private String[] infoFields = new String[6];
    /**
     * Null until the service is bound and again after it disconnects, which is why the cancel menu
     * entry checks it.
     */
    private AudioCacheApi cache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                expandPlaylist();
            }
            else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action))
            {
                refreshNowPlaying();
            }
            else
            {
                // The filter holds only four actions, so this branch handles PLAYLIST_LOADED and
                // PLAYLIST_EXPANDED.
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Binders that are not a ServiceBinder are ignored, and cache stays null.
            if (binder instanceof ServiceBinder)
            {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
                // Each playlist has its own cache map file, named "cache_" plus the playlist id.
                cache.setCurrentFile("cache_" + playlistId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache = null;
        }
    };

    /**
     * The playlist resource holds the playlist's id, name, description, author, artwork and
     * category; the other four are the arrays its tracks are expanded from.
     */
    AudioPlayerActivity(Class<?> managerClass, String managerPrefix, int playlistRes, int filesRes,
        int titlesRes, int descriptionsRes, int trackTypesRes)
    {
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
        this.playlistRes = playlistRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.trackTypesRes = trackTypesRes;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * The listener of a track-info lookup, or null for a player without track info.
     */
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return null;
    }

    /**
     * Opens dialog 2 for a track whose media has no tags to read.
     */
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        // The first entry of the playlist resource is the id, which names both the playlist file
        // and the cache file.
        playlistId = getResources().getStringArray(playlistRes)[0];
        nowPlaying = findViewById(R.id.now_playing);
        trackList = findViewById(R.id.tracks);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onTrackClicked(position);
            }
        });
        registerForContextMenu(trackList);

        IntentFilter filter = new IntentFilter();
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before any load request, so a fast reply is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        Playlist current = getManagerPlaylist();
        // The manager's playlist is reused only if it is this player's and has tracks. Otherwise
        // it is loaded from the file, for example "playlist_abc.json" for the id "abc".
        if (current != null && playlistId.equals(current.id) && !current.items.isEmpty())
        {
            showPlaylist();
        }
        else
        {
            startService(createLoadIntent(playlistFileName()));
        }
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Undoes the registration and binding from onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    private String playlistFileName()
    {
        return "playlist_" + playlistId + ".json";
    }

    /**
     * The playlist file is missing or stale: the playlist is built anew from the resources and
     * saved once expanded.
     */
    private void expandPlaylist()
    {
        String[] fields = getResources().getStringArray(playlistRes);
        Playlist empty = new Playlist(fields[0], fields[1]);
        empty.description = fields[2];
        empty.author = fields[3];
        empty.artwork = fields[4];
        empty.category = fields[5];
        // The manager holds the new playlist, with no tracks, while the expand request runs.
        setManagerPlaylist(empty);
        Intent intent = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesRes);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesRes);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesRes);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName());
        // Asks the manager to save once expanded, so the next start loads the file instead of
        // expanding again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist()
    {
        playlist = getManagerPlaylist();
        List<String> titles = new ArrayList<>();
        if (playlist != null)
        {
            for (AudioItem item : playlist.items)
            {
                titles.add(item.title);
            }
        }
        // A new adapter each time, so a reloaded or expanded playlist replaces the old list.
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        refreshNowPlaying();
    }

    private void onTrackClicked(int position)
    {
        // Compared by identity: tapping the item already playing stops playback, and any other
        // item starts it.
        if (AudioService.getPlayingItem(playlist) == playlist.items.get(position))
        {
            AudioService.stop(this);
        }
        else
        {
            AudioService.play(this, playlist, position);
        }
        // Refreshed at once, without waiting for a track-changed broadcast.
        refreshNowPlaying();
    }

    /**
     * Shows the title of the track playing from this player's playlist.
     */
    void refreshNowPlaying()
    {
        // A null answer clears the label.
        AudioItem playing = AudioService.getPlayingItem(playlist);
        nowPlaying.setText(playing == null ? "" : playing.title);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The position comes from the list's context menu info, so it indexes playlist.items
        // directly.
        AudioItem item = playlist.items.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // A listener is created only to test whether this player offers track info; the result is
        // discarded.
        if (createInfoListener(item) != null)
        {
            menu.add(0, MENU_TRACK_INFO, 0, R.string.track_info);
        }
        menu.add(0, MENU_DOWNLOAD, 0, R.string.download);
        menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.cancel_download);
        menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem item = playlist.items.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId())
        {
            case MENU_TRACK_INFO:
                requestTrackInfo(item);
                return true;
            case MENU_DOWNLOAD:
            case MENU_DELETE_DOWNLOAD:
                // Download and delete share a branch and differ only in the action suffix; the
                // track's location is the cache key.
                String action = menuItem.getItemId() == MENU_DOWNLOAD ? "DOWNLOAD" : "DELETE";
                startService(new Intent(CACHE_ACTION_PREFIX + action, null, this, AudioCacheService.class)
                    .putExtra(EXTRA_FROM_URI, item.location));
                return true;
            case MENU_CANCEL_DOWNLOAD:
                if (cache != null)
                {
                    // Without a bound service, the cancel is dropped silently.
                    cache.cancelDownload(item.location);
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Dialog 3 shows while the tags are read; a stream has none, so its dialog 2 opens at once.
     */
    private void requestTrackInfo(AudioItem item)
    {
        // Opens before the lookup starts, so it shows even when the answer comes back at once.
        showDialog(DIALOG_LOADING_INFO);
        if (AudioItem.TYPE_STREAM.equals(item.type))
        {
            // Reached only when createInfoListener returned non-null, because the menu entry is
            // hidden otherwise; a subclass offering info must also override this, since the base
            // returns null.
            createInfoWithoutLookup(item).run();
        }
        else
        {
            // The listener is called on the loader's thread, which is why results go through
            // deliverLookup.
            AudioInfoLoader.load(item, createInfoListener(item));
        }
    }

    /**
     * Runs on the main thread the callback of a lookup that succeeded, or the failure task.
     */
    void deliverLookup(final LookupResult result, final InfoCallback callback, final Runnable failure)
    {
        // Posts to the main thread, where dialogs may be touched, since lookups answer from a
        // worker thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (result.isSuccess())
                {
                    callback.onTrackInfo(result.info);
                }
                else
                {
                    failure.run();
                }
            }
        });
    }

    /**
     * Forgets the previous dialog 2, so the next one is built from the new fields.
     */
    void forgetTrackInfoDialog()
    {
        // Managed dialogs are built once per id and then reused; removing this one makes the next
        // showDialog call onCreateDialog again.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The fields dialog 2 shows: title, artist, album, genre, a note and the item's field.
     */
    void setTrackInfoFields(String... fields)
    {
        // The array is kept as passed, not copied.
        infoFields = fields;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == DIALOG_LOADING_INFO)
        {
            // Indeterminate, since the time a lookup takes is unknown.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == DIALOG_TRACK_INFO)
        {
            // Field 0 is the title, and fields 1 to 5 fill the track_info_text format.
            return new AlertDialog.Builder(this)
                .setTitle(infoFields[0])
                .setMessage(getString(R.string.track_info_text, infoFields[1], infoFields[2],
                    infoFields[3], infoFields[4], infoFields[5]))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }
}
