/*
 * Keeps the playing playlist and track index in static fields, which activities set through play
 * and stop and read through getPlayingItem, while the service itself runs one MediaPlayer at a
 * time. Each start command either plays the track at the stored index or stops. Each completed
 * track advances the index and plays the next one, until the index runs past the list. The service
 * binds to AudioCacheService when created, so cached tracks play from a local file. Every change
 * of track is sent as a local broadcast, so receivers can call getPlayingItem again.
 */
package com.prilato.dragonball;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer, one after the other from the tapped one. A
 * track that the audio cache holds plays from its cached file.
 */
public class AudioService extends Service
{
    /**
     * Both actions reach onStartCommand, and anything other than ACTION_PLAY, including a null
     * intent, is handled as a stop.
     */
    private static final String ACTION_PLAY = "com.prilato.dragonball.AudioService.action.PLAY";
    private static final String ACTION_STOP = "com.prilato.dragonball.AudioService.action.STOP";
    /**
     * Sent when the playing track changes: a track starts, the list ends or playback stops.
     */
    static final String BROADCAST_TRACK_CHANGED = "com.prilato.dragonball.AudioService.broadcast.TRACK_CHANGED";

    /**
     * The playlist played from and the index of the playing track; -1 when nothing plays.
     */
    private static Playlist playlist;
    private static int index = -1;
    /**
     * The running service, set in onCreate and cleared in onDestroy, so that static callers such
     * as onPlaylistExpanded can reach its player; it is null while the service is not running.
     */
    private static AudioService instance;

    private MediaPlayer player;
    /**
     * Set only once the AudioCacheService binding connects, and cleared on disconnect; while it is
     * null, tracks play from their own location.
     */
    private AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // A binder of any other type leaves cache null, so playback uses the plain track
            // locations.
            if (binder instanceof ServiceBinder)
            {
                cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cache = null;
        }
    };

    /**
     * The static fields are set before the start command is sent, because onStartCommand reads
     * them and the intent carries no extras.
     */
    static void play(Context context, Playlist playlist, int index)
    {
        AudioService.playlist = playlist;
        AudioService.index = index;
        context.startService(new Intent(ACTION_PLAY, null, context, AudioService.class));
    }

    static void stop(Context context)
    {
        // The index is cleared first, so getPlayingItem returns null at once, before the service
        // has handled the stop.
        index = -1;
        context.startService(new Intent(ACTION_STOP, null, context, AudioService.class));
    }

    /**
     * The track playing from the given playlist, or null.
     */
    static AudioItem getPlayingItem(Playlist from)
    {
        // Both statics are read into locals once, so the bounds check and the get below use the
        // same pair of values.
        Playlist playing = playlist;
        int at = index;
        // Playlists are matched by id, not by reference, so a reloaded copy of the same playlist
        // still reports its playing track.
        if (playing == null || from == null || at < 0 || at >= playing.items.size()
            || !playing.id.equals(from.id))
        {
            return null;
        }
        return playing.items.get(at);
    }

    /**
     * A freshly loaded copy of the playlist being played replaces it.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        // The index is kept, so it now points into the loaded copy's items; if that copy has fewer
        // items, the bounds check in getPlayingItem returns null.
        if (loaded != null && playlist != null && playlist.id.equals(loaded.id))
        {
            playlist = loaded;
        }
    }

    /**
     * Expanding replaces the tracks of the playlist, so playing from its old tracks stops.
     */
    static void onPlaylistExpanded(Playlist old)
    {
        if (old != null && playlist != null && playlist.id.equals(old.id))
        {
            index = -1;
            // instance is null when the service is not running, and then there is no player to
            // release.
            AudioService service = instance;
            if (service != null)
            {
                service.stopPlaying();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if needed, but the connection arrives later,
        // so a track chosen before then plays from its location.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_PLAY.equals(intent.getAction()))
        {
            playCurrent();
        }
        else
        {
            stopPlaying();
            stopSelf();
        }
        // Sent on both paths, after playCurrent has set or cleared the index, so receivers see the
        // new state.
        broadcastTrackChanged();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // The player is released before unbinding, and instance is cleared so that
        // onPlaylistExpanded no longer reaches this object.
        stopPlaying();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    private void playCurrent()
    {
        // Any earlier player is released first, so at most one MediaPlayer exists.
        stopPlaying();
        Playlist playing = playlist;
        // This check also ends the list: with three tracks, finishing index 2 raises the index to
        // 3, and 3 >= 3 clears the index and stops the service.
        if (playing == null || index < 0 || index >= playing.items.size())
        {
            index = -1;
            stopSelf();
            return;
        }
        String location = playing.items.get(index).location;
        if (cache != null && cache.isCached(location))
        {
            location = cache.getFilePath(location);
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Playback starts only once the asynchronous preparation has finished.
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // playCurrent releases this finished player before it creates the next one.
                index++;
                playCurrent();
                broadcastTrackChanged();
            }
        });
        try
        {
            player.setDataSource(location);
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            index = -1;
            stopPlaying();
        }
    }

    private void broadcastTrackChanged()
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    private void stopPlaying()
    {
        // Does nothing when no player exists; setting the field to null keeps a released player
        // from being released twice.
        if (player != null)
        {
            player.release();
            player = null;
        }
    }
}
