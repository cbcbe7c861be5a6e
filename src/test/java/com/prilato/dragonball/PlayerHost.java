/*
 * Shared helpers for the player tests: they derive each player's manager class, broadcast prefix
 * and resource id from the player class name. They also drain the queue of started service intents
 * and run the matching service on them. An instance registers one local receiver when constructed
 * and collects its broadcasts, so await can wait for one by action suffix. forgetReceivers must
 * run before instances are created in a test so receivers from earlier tests stop recording.
 */
package com.prilato.dragonball;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the host's part for the player tests: runs the services the app starts, and records the
 * local broadcasts it sends.
 */
final class PlayerHost
{
    /**
     * Action suffixes only; the constructor puts the caller's prefix in front of each.
     */
    static final String[] PLAYLIST_BROADCASTS = {
        "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"
    };

    /**
     * Copy-on-write, so await can walk the list while the receiver adds to it and can remove the
     * match it returns.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();

    PlayerHost(String prefix, String... actions)
    {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
        {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The local broadcast manager is a static singleton that outlives a test; a new one drops
     * the receivers of earlier tests.
     */
    static void forgetReceivers()
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The broadcast prefix of a player's PlaylistManager.
     */
    static String managerPrefix(Class<?> player)
    {
        return "com.prilato.dragonball." + player.getSimpleName() + ".PlaylistManager.";
    }

    /**
     * The hex id that names a player's resources.
     */
    static String idOf(Class<?> player)
    {
        // Keeps the text after the last underscore, so Audioplayer_1588467471_80e7196b7e gives
        // 80e7196b7e; a name with no underscore comes back whole, because lastIndexOf then returns
        // -1.
        return player.getSimpleName().substring(player.getSimpleName().lastIndexOf('_') + 1);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Service> managerOf(Class<?> player) throws ClassNotFoundException
    {
        // Expects a top-level class named after the player with _PlaylistManager appended; if
        // there is none, Class.forName throws ClassNotFoundException.
        return (Class<? extends Service>) Class.forName(player.getName() + "_PlaylistManager");
    }

    @SuppressWarnings("unchecked")
    static ActivityController<AudioPlayerActivity> player(Class<?> player)
    {
        return Robolectric.buildActivity((Class<AudioPlayerActivity>) player);
    }

    /**
     * Takes the next intent with an action that the app started for the given service, dropping
     * any other.
     */
    static Intent nextStarted(Class<? extends Service> service)
    {
        Intent intent;
        do
        {
            intent = shadowOf(app()).getNextStartedService();
            // Fails the test if the queue runs dry before a matching intent appears; intents
            // skipped on the way are consumed and lost.
            assertNotNull("nothing started " + service.getSimpleName(), intent);
        }
        while (!service.getName().equals(intent.getComponent().getClassName()) || intent.getAction() == null);
        return intent;
    }

    static <T extends Service> ServiceController<T> run(Class<T> service, Intent... intents)
    {
        // Needs at least one intent, because the first one builds the controller. The intents are
        // then delivered in order with start ids 1, 2, 3 and so on.
        ServiceController<T> controller = Robolectric.buildService(service, intents[0]).create();
        for (int i = 0; i < intents.length; i++)
        {
            controller.get().onStartCommand(intents[i], 0, i + 1);
        }
        return controller;
    }

    /**
     * Waits, running the main looper, for a broadcast whose action ends with the suffix.
     */
    Intent await(String suffix)
    {
        // A ten-second wall-clock limit. Each round scans the broadcasts received so far, then
        // runs the main looper and sleeps 10 ms so background work can post.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end)
        {
            for (Intent intent : received)
            {
                if (intent.getAction().endsWith(suffix))
                {
                    received.remove(intent);
                    return intent;
                }
            }
            idle(10);
        }
        fail("no broadcast " + suffix + ", got " + received);
        return null;
    }

    static void idle(long sleepMillis)
    {
        // Runs the tasks already queued on the main looper before sleeping; idle(0) only drains
        // the looper.
        shadowOf(Looper.getMainLooper()).idle();
        try
        {
            Thread.sleep(sleepMillis);
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt flag so a caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
