/*
 * Turns a save request into a JSON write on the IntentService worker thread, followed by a local
 * broadcast. write() and createNotification are shared: AudioCacheUpdater uses both, and
 * AudioCacheLoader.read() parses what write() produces.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's file of
 * that name, and answers SAVED, or ERROR when there is no such map or the write fails. Started
 * with startForegroundService, so it goes into the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.prilato.dragonball.AudioCacheSaver.broadcast.";
	private static final String FILENAME = "com.prilato.dragonball.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread for every start, before the intent is queued, so
		// the service enters the foreground even while an earlier request is still being written.
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(FILENAME);
		// The map is looked up when the request is handled, so changes made after the start
		// request are saved too.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				write(this, fileName, map);
				result = "SAVED";
			}
			catch (IOException | JSONException e)
			{
				e.printStackTrace();
			}
		}
		Intent reply = new Intent(BROADCAST_PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(FILENAME, fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Writes map as JSON (AudioCacheMap.toJson) to the app's file fileName, which
	 * AudioCacheLoader.read() reads back.
	 */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
	{
		// MODE_PRIVATE replaces the whole file rather than appending to it.
		OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try
		{
			// UTF-8, the charset that read() decodes with.
			out.write(map.toJson().getBytes(StandardCharsets.UTF_8));
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * The foreground notification of the saver and the updater. It uses the channel "audio_cache",
	 * which AudioCacheService, the only service that starts them, creates in its onCreate().
	 */
	static Notification createNotification(Context context)
	{
		// One builder for both services; each passes its own id to startForeground, so the two
		// notifications can show at once.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.status_saving_cache))
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.setShowWhen(false)
			.build();
	}
}
