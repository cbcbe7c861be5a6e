/*
 * Links AudioPlayerActivity to Audioplayer_1588467470_30aec88118_PlaylistManager and holds the
 * track-info fields that its companion classes fill. A lookup result reaches handleLookupResult
 * through the item listener and goes to deliverLookup with a TrackInfoListener for success and a
 * TrackInfoErrorTask for failure. The path without a lookup runs ShowTrackDialogTask instead. Both
 * paths write the fields, push them with refreshTrackFields, then set trackInfoReady.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 30aec88118, loaded through Audioplayer_1588467470_30aec88118_PlaylistManager.
 */
public class Audioplayer_1588467470_30aec88118 extends AudioPlayerActivity
{
    /**
     * Written by the item listener only for the two statuses it records; other statuses leave an
     * older message in place.
     */
    String lookupErrorMessage;
    /**
     * Copied into the activity by refreshTrackFields in this order: title, artist, album, genre,
     * details, path.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoDetails;
    String infoPath;
    boolean trackInfoReady;

    public Audioplayer_1588467470_30aec88118()
    {
        super(Audioplayer_1588467470_30aec88118_PlaylistManager.class, Audioplayer_1588467470_30aec88118_PlaylistManager.getActionPrefix(), R.array.playlist_30aec88118,
            R.array.files_30aec88118, R.array.titles_30aec88118, R.array.descriptions_30aec88118, R.array.track_types_30aec88118);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467470_30aec88118_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        return Audioplayer_1588467470_30aec88118_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467470_30aec88118_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new Audioplayer_1588467470_30aec88118_ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new Audioplayer_1588467470_30aec88118_ShowTrackDialogTask(this, item);
    }

    /**
     * The helpers are static and take the activity as an argument, so the companion classes call
     * them with the activity they hold; each one forwards to a superclass method.
     */
    static void handleLookupResult(Audioplayer_1588467470_30aec88118 owner, AudioItem item, LookupResult result)
    {
        owner.deliverLookup(result, new Audioplayer_1588467470_30aec88118_TrackInfoListener(owner, item), new Audioplayer_1588467470_30aec88118_TrackInfoErrorTask(owner));
    }

    static void resetTrackState(Audioplayer_1588467470_30aec88118 owner)
    {
        owner.forgetTrackInfoDialog();
    }

    static void refreshTrackFields(Audioplayer_1588467470_30aec88118 owner)
    {
        // Details fill the fifth slot and the path fills the sixth.
        owner.setTrackInfoFields(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoDetails, owner.infoPath);
    }

    static void updateNowPlaying(Audioplayer_1588467470_30aec88118 owner)
    {
        owner.refreshNowPlaying();
    }
}
