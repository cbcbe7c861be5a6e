/*
 * Links AudioPlayerActivity to Audioplayer_1588467471_49b6ffac9d_PlaylistManager and holds the
 * track-info fields that the companion classes fill. Lookup results arrive through the item
 * listener at handleLookupResult, which gives deliverLookup a TrackInfoListener for success and a
 * TrackInfoErrorTask for failure. ShowTrackDialogTask covers the path without a lookup. Both paths
 * fill the fields, push them with refreshTrackFields and set trackInfoReady.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 49b6ffac9d, loaded through Audioplayer_1588467471_49b6ffac9d_PlaylistManager.
 */
public class Audioplayer_1588467471_49b6ffac9d extends AudioPlayerActivity
{
    /**
     * Written by the item listener only for the two statuses it records.
     */
    String lookupErrorMessage;
    /**
     * Pushed by refreshTrackFields in this order: title, artist, album, genre, comment, location.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    boolean trackInfoReady;

    public Audioplayer_1588467471_49b6ffac9d()
    {
        super(Audioplayer_1588467471_49b6ffac9d_PlaylistManager.class, Audioplayer_1588467471_49b6ffac9d_PlaylistManager.getActionPrefix(), R.array.playlist_49b6ffac9d,
            R.array.files_49b6ffac9d, R.array.titles_49b6ffac9d, R.array.descriptions_49b6ffac9d, R.array.track_types_49b6ffac9d);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467471_49b6ffac9d_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1588467471_49b6ffac9d_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467471_49b6ffac9d_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467471_49b6ffac9d_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467471_49b6ffac9d_ShowTrackDialogTask(this, item);
    }

    /**
     * The helpers are static and take the activity as an argument; each forwards to a superclass
     * method.
     */
    static void handleLookupResult(Audioplayer_1588467471_49b6ffac9d owner, AudioItem item, LookupResult result)
    {
        owner.deliverLookup(result, new Audioplayer_1588467471_49b6ffac9d_TrackInfoListener(owner, item), new Audioplayer_1588467471_49b6ffac9d_TrackInfoErrorTask(owner));
    }

    static void resetTrackState(Audioplayer_1588467471_49b6ffac9d owner)
    {
        owner.forgetTrackInfoDialog();
    }

    static void refreshTrackFields(Audioplayer_1588467471_49b6ffac9d owner)
    {
        // The comment fills the fifth slot and the location the sixth.
        owner.setTrackInfoFields(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoLocation);
    }

    static void updateNowPlaying(Audioplayer_1588467471_49b6ffac9d owner)
    {
        owner.refreshNowPlaying();
    }
}
