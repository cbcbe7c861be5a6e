/*
 * Binds AudioPlayerActivity to this playlist's resource arrays and to the current playlist held
 * statically by Audioplayer_1588467467_746c5f4d5e_PlaylistManager, so load intents and playlist
 * reads and writes all go through that manager and the activity keeps no playlist state.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 746c5f4d5e, loaded through Audioplayer_1588467467_746c5f4d5e_PlaylistManager. It has no track info.
 */
public class Audioplayer_1588467467_746c5f4d5e extends AudioPlayerActivity
{
    public Audioplayer_1588467467_746c5f4d5e()
    {
        // All five resource ids are ints, so swapping two of them still compiles but mixes up
        // playlist, file, title, description and track-type data.
        super(Audioplayer_1588467467_746c5f4d5e_PlaylistManager.class, Audioplayer_1588467467_746c5f4d5e_PlaylistManager.getActionPrefix(), R.array.playlist_746c5f4d5e,
            R.array.files_746c5f4d5e, R.array.titles_746c5f4d5e, R.array.descriptions_746c5f4d5e, R.array.track_types_746c5f4d5e);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467467_746c5f4d5e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1588467467_746c5f4d5e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467467_746c5f4d5e_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
