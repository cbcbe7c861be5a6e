/*
 * Drives each player activity under Robolectric against a three-track playlist: a tagged track,
 * one whose metadata lookup throws, and a stream. Each test opens a player with the playlist
 * already handed to it, taps tracks or picks context menu items, then runs the services the
 * activity started through PlayerHost. It checks the shadow media player, the now-playing line,
 * dialogs, toasts and started intents. setUp fills the media and metadata shadows and resets local
 * broadcast receivers so earlier tests leave none behind.
 */
package com.prilato.dragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayersTest
{
    private static final String TAGGED = "http://localhost:8080/tagged.wav";
    private static final String UNREADABLE = "http://localhost:8080/unreadable.wav";
    private static final String STREAM = "http://localhost:8080/radio.wav";

    @Before
    public void setUp()
    {
        PlayerHost.forgetReceivers();
        for (String url : new String[] {TAGGED, UNREADABLE, STREAM})
        {
            // Every URL plays for 1000 ms with no preparation delay, so idling the looper for 1100
            // ms lets a track finish.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        ShadowMediaMetadataRetriever.addMetadata(TAGGED, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(TAGGED, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(TAGGED, MediaMetadataRetriever.METADATA_KEY_GENRE, "A genre");
        // The lookup for the unreadable track throws, which leads to the toast path; the stream
        // has no metadata entry at all.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(UNREADABLE, null),
            new IllegalArgumentException("unreadable"));
    }

    /**
     * Opens a player whose manager already holds its playlist of three tracks.
     */
    private static AudioPlayerActivity open(Class<?> player)
    {
        ActivityController<AudioPlayerActivity> controller = PlayerHost.player(player);
        String id = PlayerHost.idOf(player);
        Playlist playlist = new Playlist.PlaylistExpander(id, "Tracks").addTracks(
            new String[] {TAGGED, UNREADABLE, STREAM}, new String[] {"Tagged", "Unreadable", "Radio"},
            new String[] {"first", "second", "third"}, new String[] {"audio", "audio", AudioItem.TYPE_STREAM}).build();
        // Set before setup() runs create, so the activity starts with these three tracks.
        controller.get().setManagerPlaylist(playlist);
        return controller.setup().get();
    }

    private static RoboMenuItem menuItem(int id, int position)
    {
        // The activity needs only the position; the target view is null and the id repeats the
        // position.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(id)
        {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo()
            {
                return info;
            }
        };
    }

    private static MediaPlayer playerOf(ServiceController<AudioService> service)
    {
        // Reads AudioService's private player field; the tests treat null as meaning playback has
        // stopped.
        return ReflectionHelpers.getField(service.get(), "player");
    }

    @Test
    public void eachPlayerPlaysTheTappedTrackThenTheNextAndStopsOnASecondTap()
    {
        for (Class<?> player : MainActivity.PLAYERS)
        {
            AudioPlayerActivity activity = open(player);
            ListView tracks = (ListView) activity.findViewById(R.id.tracks);
            assertEquals(3, tracks.getAdapter().getCount());

            shadowOf(tracks).performItemClick(0);
            // The tap only queues a start intent. The service runs here on that intent as start id
            // 1, and later taps deliver their intents to the same service as ids 2 and 3.
            ServiceController<AudioService> service = PlayerHost.run(AudioService.class, PlayerHost.nextStarted(AudioService.class));
            ShadowLooper.idleMainLooper();
            assertEquals(DataSource.toDataSource(TAGGED), shadowOf(playerOf(service)).getDataSource());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playerOf(service)).getState());

            TextView nowPlaying = (TextView) activity.findViewById(R.id.now_playing);
            // 1100 ms is past the 1000 ms track length, so the tagged track completes and the
            // service moves on to the next one.
            ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals(DataSource.toDataSource(UNREADABLE), shadowOf(playerOf(service)).getDataSource());
            assertEquals("Unreadable", nowPlaying.getText().toString());

            // Tapping the track that is already playing stops playback, so the service drops its
            // media player.
            shadowOf(tracks).performItemClick(1);
            service.get().onStartCommand(PlayerHost.nextStarted(AudioService.class), 0, 2);
            assertNull(playerOf(service));

            // the last track ends the list, and the line empties.
            shadowOf(tracks).performItemClick(2);
            service.get().onStartCommand(PlayerHost.nextStarted(AudioService.class), 0, 3);
            assertEquals("Radio", nowPlaying.getText().toString());
            ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
            assertEquals("", nowPlaying.getText().toString());
            service.destroy();
        }
    }

    @Test
    public void trackInfoShowsTagsFailsWithAToastAndSkipsTheLookupForAStream()
    {
        for (Class<?> player : MainActivity.PLAYERS)
        {
            AudioPlayerActivity activity = open(player);
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // Item id 1 is the track info entry; the menu is built as if it were opened on the
            // first row.
            activity.onCreateContextMenu(menu, activity.findViewById(R.id.tracks),
                new AdapterView.AdapterContextMenuInfo(null, 0, 0));
            // This player offers no track info entry, so the test checks only that the entry is
            // absent.
            if (player == Audioplayer_1588467467_746c5f4d5e.class)
            {
                assertNull(menu.findItem(1));
                continue;
            }
            assertNotNull(player.getSimpleName(), menu.findItem(1));

            // Position 1 is the unreadable track: a progress dialog shows while the lookup runs
            // and a toast ends it, so the null returned by the wait is ignored.
            activity.onContextItemSelected(menuItem(1, 1));
            awaitDialogOrToast();
            assertEquals(player.getSimpleName(), activity.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            // Cleared so the next wait does not return at once because of this toast.
            ShadowToast.reset();

            // The tagged track's dialog is titled with the track title and lists artist, album and
            // genre, with either its URL or first.
            activity.onContextItemSelected(menuItem(1, 0));
            String message = awaitDialogOrToast();
            assertEquals("Tagged", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(player.getSimpleName() + message, message.contains("An artist") && message.contains("An album")
                && message.contains("A genre") && (message.contains(TAGGED) || message.contains("first")));

            // The stream is typed TYPE_STREAM, so no tags appear, and the dialog names its URL or
            // third.
            activity.onContextItemSelected(menuItem(1, 2));
            message = awaitDialogOrToast();
            assertEquals("Radio", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertTrue(player.getSimpleName() + message, !message.contains("An artist")
                && (message.contains(STREAM) || message.contains("third")));
        }
    }

    /**
     * Runs the main looper until the lookup answered: returns the message of dialog 2, or null
     * when a toast came instead.
     */
    private static String awaitDialogOrToast()
    {
        // At most 500 rounds of looper plus a 10 ms sleep, about five seconds. The toast is
        // checked first, and progress dialogs are passed over because they show while the lookup
        // is still running.
        for (int i = 0; i < 500; i++)
        {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (ShadowToast.getLatestToast() != null)
            {
                return null;
            }
            if (dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing())
            {
                return shadowOf(dialog).getMessage().toString();
            }
            PlayerHost.idle(10);
        }
        throw new AssertionError("no answer to the track info request");
    }

    @Test
    public void theOfflineMenuReachesTheBoundCacheAndACachedTrackPlaysFromItsFile() throws Exception
    {
        // The service is created directly and its binder is given to the shadow, so a bind to
        // AudioCacheService receives this very instance.
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(PlayerHost.app()).setComponentNameAndServiceForBindService(
            new ComponentName(PlayerHost.app(), AudioCacheService.class), cache.get().onBind(null));
        File copy = File.createTempFile("tagged", ".wav");
        // The map marks TAGGED as cached in the temp file and UNREADABLE as queued; its key ends
        // with the same id as the player opened below.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setItemPath(TAGGED, copy.getPath());
        map.setItemFlag(TAGGED, true);
        map.setItemStatus(UNREADABLE, CacheItem.CacheStatus.QUEUED);
        AudioCacheService.registerCacheMap("cache_80e7196b7e", map);
        // The media shadow needs an entry for the temp file as well, because the cached track then
        // plays from that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        AudioPlayerActivity activity = open(Audioplayer_1588467471_80e7196b7e.class);
        ShadowLooper.idleMainLooper();
        assertTrue(cache.get().isCached(TAGGED));
        shadowOf((ListView) activity.findViewById(R.id.tracks)).performItemClick(0);
        ServiceController<AudioService> service = PlayerHost.run(AudioService.class, PlayerHost.nextStarted(AudioService.class));
        ShadowLooper.idleMainLooper();
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(playerOf(service)).getDataSource());
        // Announcing an expanded playlist stops the service's playback, so its media player is
        // gone.
        AudioService.onPlaylistExpanded(activity.getManagerPlaylist());
        assertNull(playerOf(service));

        // Menu ids 2, 3 and 4 act on the cache according to each track's state: 2 on the uncached
        // stream sends a download, 3 on the queued track cancels through FileDownloader, and 4 on
        // the cached track sends a delete.
        activity.onContextItemSelected(menuItem(2, 2));
        Intent download = PlayerHost.nextStarted(AudioCacheService.class);
        assertEquals("com.prilato.dragonball.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(STREAM, download.getStringExtra("com.prilato.dragonball.extra.FROM_URI"));
        activity.onContextItemSelected(menuItem(3, 1));
        Intent cancel = PlayerHost.nextStarted(FileDownloader.class);
        assertEquals("com.prilato.dragonball.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(UNREADABLE, cancel.getStringExtra("com.prilato.dragonball.extra.FROM_URI"));
        activity.onContextItemSelected(menuItem(4, 0));
        Intent delete = PlayerHost.nextStarted(AudioCacheService.class);
        assertEquals("com.prilato.dragonball.AudioCache.action.DELETE", delete.getAction());
        assertEquals(TAGGED, delete.getStringExtra("com.prilato.dragonball.extra.FROM_URI"));
        // Clears the static registration so it does not carry into later tests.
        AudioCacheService.registerCacheMap("cache_80e7196b7e", null);
    }
}
