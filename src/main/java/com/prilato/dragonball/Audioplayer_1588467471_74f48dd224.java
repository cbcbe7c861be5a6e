/*
 * Player activity for another playlist, built the same way as its siblings: its own
 * PlaylistManager class and resource arrays are handed to AudioPlayerActivity. The overridden
 * factory methods supply the load intent, the manager's playlist, a per-item lookup listener and a
 * no-lookup runnable. The static helpers let the small listener and task classes call
 * deliverLookup, forgetTrackInfoDialog, setTrackInfoFields and refreshNowPlaying through an owner
 * reference. The helpers also give those classes access to the info fields below.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 74f48dd224, loaded through Audioplayer_1588467471_74f48dd224_PlaylistManager.
 */
public class Audioplayer_1588467471_74f48dd224 extends AudioPlayerActivity
{
    /**
     * Keeps the message of the most recent status with one of the two error codes. Any other
     * status leaves it as it was.
     */
    String lookupErrorText;
    /**
     * Written by the track info listener or the no-lookup task, and read together only by
     * refreshTrackFields.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * The shown code only sets this to true, on both the lookup and no-lookup paths.
     */
    boolean trackInfoShown;

    public Audioplayer_1588467471_74f48dd224()
    {
        // This player passes getKeyPrefix where some siblings pass an action prefix. The five
        // arrays all belong to this playlist.
        super(Audioplayer_1588467471_74f48dd224_PlaylistManager.class, Audioplayer_1588467471_74f48dd224_PlaylistManager.getKeyPrefix(), R.array.playlist_74f48dd224,
            R.array.files_74f48dd224, R.array.titles_74f48dd224, R.array.descriptions_74f48dd224, R.array.track_types_74f48dd224);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467471_74f48dd224_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // The playlist lives in the manager class, not in this activity.
        return Audioplayer_1588467471_74f48dd224_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467471_74f48dd224_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467471_74f48dd224_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467471_74f48dd224_ShowTrackDialogTask(this, item);
    }

    static void handleLookupResult(Audioplayer_1588467471_74f48dd224 owner, AudioItem item, LookupResult result)
    {
        // Each result gets a fresh listener bound to its item, plus an error task, and all three
        // go to deliverLookup.
        owner.deliverLookup(result, new Audioplayer_1588467471_74f48dd224_TrackInfoListener(owner, item), new Audioplayer_1588467471_74f48dd224_TrackInfoErrorTask(owner));
    }

    static void resetTrackState(Audioplayer_1588467471_74f48dd224 owner)
    {
        owner.forgetTrackInfoDialog();
    }

    static void refreshTrackFields(Audioplayer_1588467471_74f48dd224 owner)
    {
        // Positional order is title, artist, album, genre, comment, description, so the comment
        // goes fifth and the description sixth.
        owner.setTrackInfoFields(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoDescription);
    }

    static void updateNowPlaying(Audioplayer_1588467471_74f48dd224 owner)
    {
        owner.refreshNowPlaying();
    }
}
