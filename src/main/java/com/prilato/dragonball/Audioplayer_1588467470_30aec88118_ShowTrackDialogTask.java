package com.prilato.dragonball;

/**
 * Opens the info dialog with only title and path known, clearing the other fields left by an
 * earlier lookup.
 */
final class Audioplayer_1588467470_30aec88118_ShowTrackDialogTask
    implements Runnable
{

    final Audioplayer_1588467470_30aec88118 outer;
    final AudioItem item;

    Audioplayer_1588467470_30aec88118_ShowTrackDialogTask(Audioplayer_1588467470_30aec88118 audioplayer, AudioItem audiocontainer)
    {
        outer = audioplayer;
        item = audiocontainer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Here access$5500 runs before the fields are filled, unlike in $17.
        Audioplayer_1588467470_30aec88118.access$5300(outer);
        Audioplayer_1588467470_30aec88118.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoDetails = "";
        outer.infoPath = item.location;
        Audioplayer_1588467470_30aec88118.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
