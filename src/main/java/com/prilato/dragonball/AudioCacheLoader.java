/*
 * Runs on the IntentService worker thread, one request at a time. It turns a saved cache file into
 * a registered AudioCacheMap and tells in-process receivers the outcome through a local broadcast.
 * AudioCacheUpdater also calls read() directly and handles its exceptions itself.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a map, registers it with AudioCacheService.registerCacheMap
 * and answers LOADED; a missing file is answered FILE_NOT_FOUND, a bad one ERROR. Every reply
 * echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.prilato.dragonball.AudioCacheLoader.broadcast.";
	private static final String FILENAME = "com.prilato.dragonball.extra.FILENAME";
	private static final String MERGE_AND_DELETE = "com.prilato.dragonball.extra.MERGE_AND_DELETE";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(FILENAME);
		String result;
		try
		{
			// The map is registered only after read() fully succeeds, so any exception leaves the
			// registry untouched.
			AudioCacheService.registerCacheMap(fileName, read(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent(BROADCAST_PREFIX + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(FILENAME, fileName);
		// MERGE_AND_DELETE is not used here, only handed back; it is false when the request lacked
		// it.
		reply.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Reads a map written by AudioCacheSaver.write(); its size is AudioCacheService.defaultCacheSize().
	 * A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		InputStream in = context.openFileInput(fileName);
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				bytes.write(buffer, 0, count);
			}
			// Decodes only after all bytes are collected, so a multi-byte UTF-8 character split
			// across two 8192-byte reads stays whole.
			return AudioCacheMap.fromJson(bytes.toString("UTF-8"), AudioCacheService.defaultCacheSize());
		}
		finally
		{
			in.close();
		}
	}
}
