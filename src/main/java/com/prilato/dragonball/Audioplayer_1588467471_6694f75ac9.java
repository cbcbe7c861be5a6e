/*
 * Player activity for one playlist that hands its own PlaylistManager class and resource arrays to
 * AudioPlayerActivity. The base class calls the overridden factory methods to get a load intent,
 * the manager's playlist, and the listener or runnable that leads to the track info dialog. The
 * static helpers let those small classes reach base class methods and this activity's info fields
 * through an owner reference. A lookup result flows to deliverLookup with a success listener and
 * an error task. The filled info fields are pushed to the dialog by refreshTrackFields.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 6694f75ac9, loaded through Audioplayer_1588467471_6694f75ac9_PlaylistManager.
 */
public class Audioplayer_1588467471_6694f75ac9 extends AudioPlayerActivity
{
    /**
     * Holds the message of the last status whose code was one of the two error codes the
     * ItemLoadListener keeps. Other statuses leave it unchanged.
     */
    String lookupMessage;
    /**
     * The six info fields are written by the track info listener or the no-lookup task.
     * refreshTrackFields reads them together, in the order title, artist, album, genre, note,
     * subtitle.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoNote;
    String infoSubtitle;
    /**
     * Both dialog paths set this to true just before showing the track info dialog, and only ever
     * set it to true.
     */
    boolean infoReady;

    public Audioplayer_1588467471_6694f75ac9()
    {
        // The manager class and its action prefix are passed along with the five resource arrays
        // of this playlist.
        super(Audioplayer_1588467471_6694f75ac9_PlaylistManager.class, Audioplayer_1588467471_6694f75ac9_PlaylistManager.getActionPrefix(), R.array.playlist_6694f75ac9,
            R.array.files_6694f75ac9, R.array.titles_6694f75ac9, R.array.descriptions_6694f75ac9, R.array.track_types_6694f75ac9);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467471_6694f75ac9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // The playlist is kept by the manager class, and this activity holds no copy of its own.
        return Audioplayer_1588467471_6694f75ac9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467471_6694f75ac9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467471_6694f75ac9_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467471_6694f75ac9_ShowTrackDialogTask(this, item);
    }

    /**
     * A new listener bound to the item and a new error task are built for every result, and both
     * are handed to deliverLookup with it.
     */
    static void handleLookupResult(Audioplayer_1588467471_6694f75ac9 owner, AudioItem item, LookupResult result)
    {
        owner.deliverLookup(result, new Audioplayer_1588467471_6694f75ac9_TrackInfoListener(owner, item), new Audioplayer_1588467471_6694f75ac9_TrackInfoErrorTask(owner));
    }

    static void resetTrackState(Audioplayer_1588467471_6694f75ac9 owner)
    {
        owner.forgetTrackInfoDialog();
    }

    /**
     * Values are passed by position, so note fills the fifth slot and subtitle the sixth.
     */
    static void refreshTrackFields(Audioplayer_1588467471_6694f75ac9 owner)
    {
        owner.setTrackInfoFields(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoNote, owner.infoSubtitle);
    }

    static void updateNowPlaying(Audioplayer_1588467471_6694f75ac9 owner)
    {
        owner.refreshNowPlaying();
    }
}
