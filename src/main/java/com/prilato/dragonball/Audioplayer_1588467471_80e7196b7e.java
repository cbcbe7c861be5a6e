/*
 * Player activity for a further playlist, wired like its siblings to its own PlaylistManager class
 * and resource arrays. This one reaches the manager through getPrefix and getLoadedPlaylist or
 * setLoadedPlaylist. The factory overrides give the base class a load intent, a per-item lookup
 * listener and a no-lookup runnable. The static helpers let those classes call base class methods
 * and fill the info fields. Unlike the description-based players, the sixth dialog value here is
 * the item's location.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 80e7196b7e, loaded through Audioplayer_1588467471_80e7196b7e_PlaylistManager.
 */
public class Audioplayer_1588467471_80e7196b7e extends AudioPlayerActivity
{
    /**
     * Holds the message of the last status carrying one of the two error codes, and is left alone
     * by every other status.
     */
    String lookupMessage;
    /**
     * refreshTrackFields reads these six fields together, and each dialog path writes all six
     * before calling it.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoLocation;
    /**
     * Both dialog paths set this to true before showing the track info dialog, and the shown code
     * never sets it false.
     */
    boolean showingTrackInfo;

    public Audioplayer_1588467471_80e7196b7e()
    {
        // The manager's prefix is passed alongside the five resource arrays of this playlist.
        super(Audioplayer_1588467471_80e7196b7e_PlaylistManager.class, Audioplayer_1588467471_80e7196b7e_PlaylistManager.getPrefix(), R.array.playlist_80e7196b7e,
            R.array.files_80e7196b7e, R.array.titles_80e7196b7e, R.array.descriptions_80e7196b7e, R.array.track_types_80e7196b7e);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467471_80e7196b7e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // The playlist is held by the manager class, so this activity keeps no copy.
        return Audioplayer_1588467471_80e7196b7e_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467471_80e7196b7e_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467471_80e7196b7e_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467471_80e7196b7e_ShowTrackDialogTask(this, item);
    }

    static void handleLookupResult(Audioplayer_1588467471_80e7196b7e owner, AudioItem item, LookupResult result)
    {
        // A new item-bound listener and a new error task are created per result and passed with it
        // to deliverLookup.
        owner.deliverLookup(result, new Audioplayer_1588467471_80e7196b7e_TrackInfoListener(owner, item), new Audioplayer_1588467471_80e7196b7e_TrackInfoErrorTask(owner));
    }

    static void resetTrackState(Audioplayer_1588467471_80e7196b7e owner)
    {
        owner.forgetTrackInfoDialog();
    }

    static void refreshTrackFields(Audioplayer_1588467471_80e7196b7e owner)
    {
        // The sixth positional value is the location, where other players pass a description.
        owner.setTrackInfoFields(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoLocation);
    }

    static void updateNowPlaying(Audioplayer_1588467471_80e7196b7e owner)
    {
        owner.refreshNowPlaying();
    }
}
