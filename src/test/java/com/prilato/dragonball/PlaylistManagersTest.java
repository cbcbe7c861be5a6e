/*
 * Runs every player's PlaylistManager service through its broadcasts. In the first test, a first
 * open finds no saved file, then expands and saves the playlist, and a second open loads that file
 * with the same titles. The second test forces each error status. Each step takes the intent the
 * activity started, runs the manager on it through PlayerHost, waits for the broadcast and reads
 * its status extra.
 */
package com.prilato.dragonball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.app.Service;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest
{
    private static final String STATUS = "com.prilato.dragonball.PlaylistManager.extra.STATUS";

    @Before
    public void setUp()
    {
        PlayerHost.forgetReceivers();
    }

    @Test
    public void eachPlayerExpandsSavesAndThenLoadsItsPlaylist() throws Exception
    {
        for (Class<?> player : MainActivity.PLAYERS)
        {
            Class<? extends Service> manager = PlayerHost.managerOf(player);
            // Records broadcasts only from this player's manager, because the filter uses its
            // prefix.
            PlayerHost host = new PlayerHost(PlayerHost.managerPrefix(player) + "broadcast.", PlayerHost.PLAYLIST_BROADCASTS);
            AudioPlayerActivity first = PlayerHost.player(player).setup().get();

            // The first started intent is the load, which gets NOT_FOUND because nothing is saved
            // yet; the next run handles the intent that follows, and it expands and saves.
            PlayerHost.run(manager, PlayerHost.nextStarted(manager));
            assertEquals("NOT_FOUND", host.await("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
            PlayerHost.run(manager, PlayerHost.nextStarted(manager));
            host.await("PLAYLIST_EXPANDED");
            host.await("PLAYLIST_SAVED");
            // Drains the main looper so the list shows the titles before they are read.
            PlayerHost.idle(0);
            String[] titles = titlesShown(first);
            String id = PlayerHost.idOf(player);
            int titlesRes = first.getResources().getIdentifier("titles_" + id, "array", first.getPackageName());
            assertArrayEquals(first.getResources().getStringArray(titlesRes), titles);

            // the next open finds the saved file
            first.setManagerPlaylist(null);
            // The playlist was cleared just above, so this activity has to load, and its manager
            // answers with PLAYLIST_LOADED.
            AudioPlayerActivity second = PlayerHost.player(player).setup().get();
            PlayerHost.run(manager, PlayerHost.nextStarted(manager));
            host.await("PLAYLIST_LOADED");
            PlayerHost.idle(0);
            assertArrayEquals(titles, titlesShown(second));
        }
    }

    @Test
    public void eachManagerReportsItsErrorPaths() throws Exception
    {
        for (Class<?> player : MainActivity.PLAYERS)
        {
            Class<? extends Service> manager = PlayerHost.managerOf(player);
            String prefix = PlayerHost.managerPrefix(player);
            PlayerHost host = new PlayerHost(prefix + "broadcast.", PlayerHost.PLAYLIST_BROADCASTS);
            // Only created; the load intent it starts is kept aside and replayed after the cancel
            // below.
            AudioPlayerActivity activity = PlayerHost.player(player).create().get();
            Intent load = PlayerHost.nextStarted(manager);
            activity.setManagerPlaylist(null);

            // An empty filename gives ERROR_LOADING, a bare expand intent gives ERROR_EXPANDING,
            // and a save naming none.json gives ERROR_SAVING.
            PlayerHost.run(manager, activity.createLoadIntent(""));
            assertEquals(player.getSimpleName(), "ERROR_LOADING", host.await("ERROR").getStringExtra(STATUS));
            PlayerHost.run(manager, new Intent(prefix + "action.EXPAND", null, activity, manager));
            assertEquals(player.getSimpleName(), "ERROR_EXPANDING", host.await("ERROR").getStringExtra(STATUS));
            PlayerHost.run(manager, new Intent(prefix + "action.SAVE", null, activity, manager)
                .putExtra("com.prilato.dragonball.PlaylistManager.extra.FILENAME", "none.json"));
            assertEquals(player.getSimpleName(), "ERROR_SAVING", host.await("ERROR").getStringExtra(STATUS));
            // The cancel and the kept load reach one service as start ids 1 and 2, so the load
            // that arrives after the cancel is reported as CANCELLED_LOADING.
            PlayerHost.run(manager, new Intent(prefix + "action.CANCEL", null, activity, manager), load);
            assertEquals(player.getSimpleName(), "CANCELLED_LOADING", host.await("ERROR").getStringExtra(STATUS));

            // a saved file older than the max age is stale
            Playlist saved = new Playlist.PlaylistExpander("old", "Old").build();
            new Playlist.PlaylistLoader(saved).save(activity, "old.json");
            // The 20 ms wait exceeds the 10 ms max age passed below.
            Thread.sleep(20);
            PlayerHost.run(manager, activity.createLoadIntent("old.json")
                .putExtra("com.prilato.dragonball.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
            assertEquals(player.getSimpleName(), "STALE", host.await("PLAYLIST_NOT_LOADED").getStringExtra(STATUS));
        }
    }

    private static String[] titlesShown(AudioPlayerActivity activity)
    {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.tracks)).getAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++)
        {
            // Expects the adapter items to be strings; any other type fails the cast.
            titles[i] = (String) adapter.getItem(i);
        }
        return titles;
    }
}
