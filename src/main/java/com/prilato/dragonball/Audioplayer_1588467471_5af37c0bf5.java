/*
 * Links AudioPlayerActivity to Audioplayer_1588467471_5af37c0bf5_PlaylistManager and holds the
 * track fields the companion classes fill. The item listener sends a result to applyLookupResult,
 * which gives deliverLookup a TrackInfoListener for success and a TrackInfoErrorTask for failure.
 * ShowTrackDialogTask fills the fields when there is no lookup. The fields go to the superclass
 * through refreshTrackDisplay before trackInfoReady is set.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 5af37c0bf5, loaded through Audioplayer_1588467471_5af37c0bf5_PlaylistManager.
 */
public class Audioplayer_1588467471_5af37c0bf5 extends AudioPlayerActivity
{
    /**
     * Set by the item listener only for the two statuses it records.
     */
    String errorMessage;
    String title;
    String artist;
    String album;
    String genre;
    /**
     * The companion task shown here always blanks lyrics.
     */
    String lyrics;
    String path;
    boolean trackInfoReady;

    public Audioplayer_1588467471_5af37c0bf5()
    {
        super(Audioplayer_1588467471_5af37c0bf5_PlaylistManager.class, Audioplayer_1588467471_5af37c0bf5_PlaylistManager.getActionPrefix(), R.array.playlist_5af37c0bf5,
            R.array.files_5af37c0bf5, R.array.titles_5af37c0bf5, R.array.descriptions_5af37c0bf5, R.array.track_types_5af37c0bf5);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467471_5af37c0bf5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1588467471_5af37c0bf5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467471_5af37c0bf5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467471_5af37c0bf5_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467471_5af37c0bf5_ShowTrackDialogTask(this, item);
    }

    static void applyLookupResult(Audioplayer_1588467471_5af37c0bf5 owner, AudioItem item, LookupResult result)
    {
        owner.deliverLookup(result, new Audioplayer_1588467471_5af37c0bf5_TrackInfoListener(owner, item), new Audioplayer_1588467471_5af37c0bf5_TrackInfoErrorTask(owner));
    }

    static void clearTrackState(Audioplayer_1588467471_5af37c0bf5 owner)
    {
        owner.forgetTrackInfoDialog();
    }

    static void refreshTrackDisplay(Audioplayer_1588467471_5af37c0bf5 owner)
    {
        // Lyrics fill the fifth slot and the path the sixth.
        owner.setTrackInfoFields(owner.title, owner.artist, owner.album, owner.genre, owner.lyrics, owner.path);
    }

    /**
     * Only refreshes the now-playing line; the names prepareDisplay and clearTrackState stand for
     * refreshNowPlaying and forgetTrackInfoDialog.
     */
    static void prepareDisplay(Audioplayer_1588467471_5af37c0bf5 owner)
    {
        owner.refreshNowPlaying();
    }
}
