/*
 * Gives each test a loopback HTTP server with three fixed responses and runs by hand the services
 * that the code under test starts. Every matching local broadcast is recorded in received. Tests
 * move time forward through waitUntil: each turn idles the main looper, hands started intents to
 * one controller per service class, and sleeps 10 ms, for up to 20 s. AudioCacheService instances
 * come from service() and are tracked separately so destroy and stop can end them. stop also
 * unregisters the receiver, stops the server and interrupts its threads.
 */
package com.prilato.dragonball;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Test plumbing: an HTTP server on a free loopback port, the services that the code under test
 * starts (Robolectric only records them, so they are run here, one instance per class as on a
 * device), and a record of the local broadcasts.
 */
final class CacheTestSupport
{
	static final String EXTRA = "com.prilato.dragonball.extra.";
	static final String CACHE = "com.prilato.dragonball.AudioCache.";
	static final String DOWNLOADER = "com.prilato.dragonball.FileDownloader.broadcast.";
	/**
	 * The body served for /song.mp3, which tests compare downloaded files against.
	 */
	static final byte[] AUDIO = "ID3 audio bytes".getBytes();

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<Intent>();
	/** The text of the download notification when the last FileDownloader PROGRESS arrived. */
	CharSequence progressText;
	/** Set when /slow.mp3 has sent its whole body. */
	volatile boolean slowBodySent;

	private final Map<String, ServiceController<? extends Service>> services =
		new HashMap<String, ServiceController<? extends Service>>();
	private final List<ServiceController<AudioCacheService>> cacheServices =
		new ArrayList<ServiceController<AudioCacheService>>();
	/**
	 * The server handles each exchange on a pool thread, so /slow.mp3 can stream while other
	 * requests are served.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;
	private BroadcastReceiver receiver;
	/**
	 * One counter shared by start and runStartedServices, so every onStartCommand call gets a new
	 * id.
	 */
	private int startId;

	CacheTestSupport() throws IOException
	{
		// Port 0 lets the system pick a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", e -> send(e, "audio/mpeg", AUDIO));
		server.createContext("/page.mp3", e -> send(e, "text/html; charset=utf-8", "<html></html>".getBytes()));
		// sends 1000 bytes every 50 ms for about 10 s, or until the client goes away.
		server.createContext("/slow.mp3", e ->
		{
			e.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Announces 200000 bytes, sent as 200 chunks of 1000 with a 50 ms pause after each, so
			// about 10 s in all.
			e.sendResponseHeaders(200, 200000);
			try (OutputStream out = e.getResponseBody())
			{
				for (int i = 0; i < 200; i++)
				{
					// set before the last chunk can reach the client.
					slowBodySent = (i == 199);
					out.write(new byte[1000]);
					out.flush();
					// A closed client makes write throw, and shutdownNow interrupts this sleep.
					// Either one ends the loop in the catch without a failure.
					Thread.sleep(50);
				}
			}
			catch (IOException | InterruptedException ex)
			{
				// the client cancelled.
			}
		});
		server.setExecutor(executor);
		server.start();
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * A created AudioCacheService. The first one is followed by the broadcast record, so the
	 * record sees the download notification after the service has updated it.
	 */
	AudioCacheService service()
	{
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		cacheServices.add(controller);
		// Only the first service registers the receiver, and later services share the same record.
		if (receiver == null)
		{
			listen();
		}
		return controller.get();
	}

	void destroy(AudioCacheService service)
	{
		for (ServiceController<AudioCacheService> controller : cacheServices)
		{
			if (controller.get() == service)
			{
				controller.destroy();
				// The method returns right after the removal, so the list is never iterated again
				// once it has changed.
				cacheServices.remove(controller);
				return;
			}
		}
	}

	/**
	 * Makes map, registered under name, the service's current cache (no load is needed).
	 */
	static void useCache(AudioCacheService service, String name, AudioCacheMap map)
	{
		AudioCacheService.registerCacheMap(name, map);
		service.setCurrentFile(name);
	}

	static Intent action(String action)
	{
		return new Intent(CACHE + "action." + action);
	}

	void start(AudioCacheService service, Intent intent)
	{
		// Calls the service directly with a new start id instead of going through the system.
		service.onStartCommand(intent, 0, ++startId);
	}

	/**
	 * The first recorded broadcast with this action, waiting for it while the main looper and the
	 * started services run.
	 */
	Intent await(String action)
	{
		// find is called again after the wait because the condition does not keep its result.
		waitUntil(() -> find(action) != null, action);
		return find(action);
	}

	Intent find(String action)
	{
		// Returns the earliest match, so tests clear received before repeating an action whose
		// reply they await.
		for (Intent intent : received)
		{
			if (action.equals(intent.getAction()))
			{
				return intent;
			}
		}
		return null;
	}

	/**
	 * Collects the STATUS extra of each STATUS_CHANGE whose FILE extra equals key, in the order
	 * they arrived.
	 */
	List<String> statuses(String key)
	{
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : received)
		{
			if ((CACHE + "broadcast.STATUS_CHANGE").equals(intent.getAction()) &&
				key.equals(intent.getStringExtra(EXTRA + "FILE")))
			{
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	void waitUntil(BooleanSupplier condition, String what)
	{
		// A wall-clock deadline 20 s ahead. If the condition is not met by then, the test fails
		// naming what it waited for.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			// Each turn runs the services before sleeping, so work they post to the looper happens
			// during the wait.
			runStartedServices();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	void stop()
	{
		for (ServiceController<AudioCacheService> controller : cacheServices)
		{
			controller.destroy();
		}
		for (ServiceController<? extends Service> controller : services.values())
		{
			controller.destroy();
		}
		if (receiver != null)
		{
			LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		}
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Idles the main looper and hands each started intent to its service, as the system would.
	 */
	@SuppressWarnings("unchecked")
	private void runStartedServices()
	{
		// The looper is idled first, so intents started by main-looper work are queued before the
		// loop reads them.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// There is one controller per class name, so a later intent for the same service
			// reuses the instance, as the system would.
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null)
			{
				try
				{
					// The unchecked cast relies on every started component being a Service
					// subclass.
					controller = Robolectric.buildService((Class<? extends Service>)Class.forName(name), intent).create();
				}
				catch (ClassNotFoundException e)
				{
					throw new AssertionError(e);
				}
				services.put(name, controller);
			}
			controller.get().onStartCommand(intent, 0, ++startId);
			// Idling after each start delivers what that start posted before the next intent is
			// handed over.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void listen()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED",
			"DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"})
		{
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addAction(DOWNLOADER + "PROGRESS");
		filter.addAction(DOWNLOADER + "CANCELLED");
		// FileDownloader's replies carry CATEGORY_DEFAULT, and an intent category missing from the
		// filter would stop the match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
				if ((DOWNLOADER + "PROGRESS").equals(intent.getAction()))
				{
					NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
					// Read during the PROGRESS delivery, so it holds the text current at that
					// moment. The notification must already exist here, or the call throws.
					progressText = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
				}
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The exact length is announced before the body, which is then written and closed.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
