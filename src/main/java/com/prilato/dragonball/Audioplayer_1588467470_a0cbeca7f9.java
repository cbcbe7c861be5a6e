/*
 * Links AudioPlayerActivity to Audioplayer_1588467470_a0cbeca7f9_PlaylistManager and keeps the
 * track-info fields that its companion classes fill. The helpers are instance methods that the
 * companions call on the activity they hold. A lookup result goes to deliverLookup with a
 * TrackInfoListener for success and a TrackInfoErrorTask for failure. Without a lookup,
 * ShowTrackDialogTask fills the fields from the item.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist a0cbeca7f9, loaded through Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.
 */
public class Audioplayer_1588467470_a0cbeca7f9 extends AudioPlayerActivity
{
    /**
     * Set by the item listener only for the two statuses it records.
     */
    String errorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    /**
     * The companions always blank infoNotes, and infoDescription takes the item's description.
     */
    String infoNotes;
    String infoDescription;
    boolean trackInfoReady;

    public Audioplayer_1588467470_a0cbeca7f9()
    {
        super(Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.class, Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.getActionPrefix(), R.array.playlist_a0cbeca7f9,
            R.array.files_a0cbeca7f9, R.array.titles_a0cbeca7f9, R.array.descriptions_a0cbeca7f9, R.array.track_types_a0cbeca7f9);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467470_a0cbeca7f9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467470_a0cbeca7f9_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467470_a0cbeca7f9_ShowTrackDialogTask(this, item);
    }

    void handleLookupResult(AudioItem item, LookupResult result)
    {
        deliverLookup(result, new Audioplayer_1588467470_a0cbeca7f9_TrackInfoListener(this, item), new Audioplayer_1588467470_a0cbeca7f9_TrackInfoErrorTask(this));
    }

    void resetTrackState()
    {
        forgetTrackInfoDialog();
    }

    void refreshTrackFields()
    {
        // Notes go in the fifth slot and the description in the sixth.
        setTrackInfoFields(infoTitle, infoArtist, infoAlbum, infoGenre, infoNotes, infoDescription);
    }

    void updateControls()
    {
        refreshNowPlaying();
    }
}
