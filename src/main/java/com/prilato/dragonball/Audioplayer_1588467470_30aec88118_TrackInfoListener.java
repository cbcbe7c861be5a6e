/*
 * The success callback that handleLookupResult gives to deliverLookup, holding the activity and
 * the item that was looked up. Title and path come from the item, while artist, album and genre
 * come from the result. The fields are pushed with refreshTrackFields before the ready flag, the
 * now-playing refresh and the dialog.
 */
package com.prilato.dragonball;

/**
 * Fills the outer player's info fields for one AudioItem, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1588467470_30aec88118_TrackInfoListener
    implements InfoCallback
{

    final Audioplayer_1588467470_30aec88118 outer;
    final AudioItem item;

    Audioplayer_1588467470_30aec88118_TrackInfoListener(Audioplayer_1588467470_30aec88118 audioplayer, AudioItem audioitem)
    {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(AudioPlayerActivity.DIALOG_LOADING_INFO);
        // Resetting after the loading dialog is removed and before the fields are written leaves
        // the info dialog to be built fresh from the new values.
        Audioplayer_1588467470_30aec88118.resetTrackState(outer);
        outer.infoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and genre. Details are
        // always cleared.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
            outer.infoDetails = "";
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoDetails = "";
        }
        // The path is always the item's location, never anything from the lookup result.
        outer.infoPath = item.location;
        Audioplayer_1588467470_30aec88118.refreshTrackFields(outer);
        // The ready flag is set before showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO), so the dialog finds the info fields already
        // filled.
        outer.trackInfoReady = true;
        // Runs after trackInfoReady is set, so the now-playing refresh sees the info as ready.
        Audioplayer_1588467470_30aec88118.updateNowPlaying(outer);
        outer.showDialog(AudioPlayerActivity.DIALOG_TRACK_INFO);
    }
}
