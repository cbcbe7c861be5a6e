/*
 * Player activity for another playlist, built like its siblings around its own PlaylistManager
 * class and resource arrays. The factory overrides give the base class a load intent, a per-item
 * lookup listener and a no-lookup runnable. The static helpers let those classes call
 * deliverLookup, forgetTrackInfoDialog, setTrackInfoFields and refreshNowPlaying on an owner. They
 * also let those classes fill the info fields, whose sixth value is the item's location.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist e39d61b584, loaded through Audioplayer_1588467471_e39d61b584_PlaylistManager.
 */
public class Audioplayer_1588467471_e39d61b584 extends AudioPlayerActivity
{
    /**
     * Keeps the message of the last status with one of the two error codes, and no other status
     * changes it.
     */
    String lookupError;
    /**
     * Written by both dialog paths and read together only by refreshTrackFields.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Set to true on both dialog paths, and never set false by the shown code.
     */
    boolean trackInfoReady;

    public Audioplayer_1588467471_e39d61b584()
    {
        // The action prefix of the manager is passed along with the five resource arrays of this
        // playlist.
        super(Audioplayer_1588467471_e39d61b584_PlaylistManager.class, Audioplayer_1588467471_e39d61b584_PlaylistManager.getActionPrefix(), R.array.playlist_e39d61b584,
            R.array.files_e39d61b584, R.array.titles_e39d61b584, R.array.descriptions_e39d61b584, R.array.track_types_e39d61b584);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467471_e39d61b584_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // The playlist is kept by the manager class rather than by this activity.
        return Audioplayer_1588467471_e39d61b584_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467471_e39d61b584_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467471_e39d61b584_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467471_e39d61b584_ShowTrackDialogTask(this, item);
    }

    static void handleLookupResult(Audioplayer_1588467471_e39d61b584 owner, AudioItem item, LookupResult result)
    {
        // Each result gets a fresh item-bound listener and error task, and all three go to
        // deliverLookup.
        owner.deliverLookup(result, new Audioplayer_1588467471_e39d61b584_TrackInfoListener(owner, item), new Audioplayer_1588467471_e39d61b584_TrackInfoErrorTask(owner));
    }

    static void resetTrackState(Audioplayer_1588467471_e39d61b584 owner)
    {
        owner.forgetTrackInfoDialog();
    }

    static void refreshTrackFields(Audioplayer_1588467471_e39d61b584 owner)
    {
        // Order is title, artist, album, genre, comment, location, so the location fills the sixth
        // slot.
        owner.setTrackInfoFields(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoLocation);
    }

    static void updateNowPlaying(Audioplayer_1588467471_e39d61b584 owner)
    {
        owner.refreshNowPlaying();
    }
}
