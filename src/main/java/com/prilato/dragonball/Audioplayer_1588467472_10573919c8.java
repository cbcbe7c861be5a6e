/*
 * Player activity for a further playlist, wired to its own PlaylistManager class and resource
 * arrays like its siblings. Instead of static helpers taking an owner, it offers instance methods.
 * handleLookupResult passes a result to deliverLookup with a success listener and an error task.
 * initTrackDialog resets the base dialog state, configTrackDialog pushes the six track fields, and
 * updateSubtitles refreshes now-playing.
 */
package com.prilato.dragonball;

import android.content.Intent;

/**
 * The player of playlist 10573919c8, loaded through Audioplayer_1588467472_10573919c8_PlaylistManager.
 */
public class Audioplayer_1588467472_10573919c8 extends AudioPlayerActivity
{
    /**
     * Named for the last error text, in the same position as the lookup message field of the
     * sibling players.
     */
    String lastErrorMessage;
    /**
     * configTrackDialog passes these six fields in order, with the location sixth.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean trackDialogShown;

    public Audioplayer_1588467472_10573919c8()
    {
        // The manager's prefix is passed along with the five resource arrays of this playlist.
        super(Audioplayer_1588467472_10573919c8_PlaylistManager.class, Audioplayer_1588467472_10573919c8_PlaylistManager.getPrefix(), R.array.playlist_10573919c8,
            R.array.files_10573919c8, R.array.titles_10573919c8, R.array.descriptions_10573919c8, R.array.track_types_10573919c8);
    }

    @Override
    Intent createLoadIntent(String filename)
    {
        return Audioplayer_1588467472_10573919c8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getManagerPlaylist()
    {
        // The playlist is held by the manager class, and this activity keeps no copy.
        return Audioplayer_1588467472_10573919c8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist)
    {
        Audioplayer_1588467472_10573919c8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioInfoLoader.ItemListener createInfoListener(AudioItem item)
    {
        return new ItemLoadListener(this, item);
    }

    @Override
    Runnable createInfoWithoutLookup(AudioItem item)
    {
        return new ShowTrackDialogTask(this, item);
    }

    void handleLookupResult(AudioItem item, LookupResult result)
    {
        // A new listener bound to the item and a new error task are built for every result.
        deliverLookup(result, new TrackInfoListener(this, item), new TrackInfoErrorTask(this));
    }

    void initTrackDialog()
    {
        forgetTrackInfoDialog();
    }

    void configTrackDialog()
    {
        // Values are positional: title, artist, album, genre, comment, then location.
        setTrackInfoFields(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }

    void updateSubtitles()
    {
        refreshNowPlaying();
    }
}
