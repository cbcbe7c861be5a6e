/*
 * Runs queued downloads one at a time on the IntentService worker thread and announces each stage
 * as a local broadcast. onStartCommand, on the main thread, counts each request per source URI in
 * queued and records cancels in cancelled. onHandleIntent later reads both under the same lock and
 * calls download. It then uses the cancelled mark to choose the final reply and to decide whether
 * to delete the file. The count lets one cancel cover every pending request for a URI, and the
 * mark is dropped only when the last of them ends.
 */
package com.prilato.dragonball;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread. Every request is
 * answered: DOWNLOADING once the transfer starts, PROGRESS as it goes, then DOWNLOADED, CANCELLED
 * or ERROR. Each reply carries all extras of its request. A download that does not end in
 * DOWNLOADED leaves no file. CANCEL is handled in onStartCommand on the main thread, because a
 * queued intent could not interrupt the download already running.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL_ACTION = "com.prilato.dragonball.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.prilato.dragonball.FileDownloader.broadcast.";

	private static final String FROM_URI = "com.prilato.dragonball.extra.FROM_URI";
	private static final String TO_PATH = "com.prilato.dragonball.extra.TO_PATH";
	private static final String ACCEPT_HEADER = "com.prilato.dragonball.extra.ACCEPT_HEADER";
	private static final String OVERWRITE = "com.prilato.dragonball.extra.OVERWRITE";
	private static final String UNACCEPTABLE_MIME_TYPES = "com.prilato.dragonball.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String PROGRESS_BYTES = "com.prilato.dragonball.extra.PROGRESS_BYTES";
	private static final String TOTAL_BYTES = "com.prilato.dragonball.extra.TOTAL_BYTES";
	private static final String ERROR_MESSAGE = "com.prilato.dragonball.extra.ERROR_MESSAGE";

	private static final int TIMEOUT_MILLIS = 30000;
	/**
	 * Half a second, so each download sends at most about two PROGRESS broadcasts per second.
	 */
	private static final long PROGRESS_INTERVAL_NANOS = 500000000L;

	/**
	 * The number of queued or running requests for each FROM_URI. Also the lock for cancelled.
	 */
	private final Map<String, Integer> queued = new HashMap<String, Integer>();

	/**
	 * FROM_URIs whose queued and running requests are cancelled; cleared when the last one ends.
	 */
	private final Set<String> cancelled = new HashSet<String>();

	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A download request (null action) is counted as queued. A CANCEL marks the requests for its
	 * FROM_URI as cancelled, or, when there is none, is answered with CANCELLED at once. Either
	 * intent still goes to super, so the service stops only when its queue is empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This is read before the lock. A missing URI is still counted, under the null key, which
		// HashMap allows.
		String uri = intent.getStringExtra(FROM_URI);
		synchronized (queued)
		{
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				// Only a URI with a request waiting or running can be marked. Otherwise nothing
				// would ever clear the mark, so such a cancel is answered directly.
				if (queued.containsKey(uri))
				{
					cancelled.add(uri);
				}
				else
				{
					broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
				}
			}
			else
			{
				Integer count = queued.get(uri);
				// Example: two requests for the same URI give a count of 2. One cancel then covers
				// both, and the mark lasts until the second ends.
				queued.put(uri, (count == null) ? 1 : count + 1);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (CANCEL_ACTION.equals(intent.getAction()))
		{
			// handled in onStartCommand.
			return;
		}

		String uri = intent.getStringExtra(FROM_URI);
		String toPath = intent.getStringExtra(TO_PATH);
		String error = null;
		File output = null;
		// These refusals happen before any connection and leave output null, so an existing file
		// at toPath is never deleted for them.
		if (uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty())
		{
			error = "No URI or path to download";
		}
		else if (!intent.getBooleanExtra(OVERWRITE, false) && new File(toPath).exists())
		{
			error = "File exists: " + toPath;
		}
		else if (!isCancelled(uri))
		{
			// A request cancelled while still queued skips this block. error then stays null, and
			// the cancelled branch below sends the reply.
			output = new File(toPath);
			try
			{
				error = download(intent, uri, output);
			}
			catch (IOException e)
			{
				error = e.toString();
			}
		}

		// A cancel that came before this point wins, even over a finished download.
		boolean wasCancelled;
		synchronized (queued)
		{
			wasCancelled = cancelled.contains(uri);
			// Every handled request was counted in onStartCommand before reaching super, so the
			// entry exists here.
			int count = queued.get(uri) - 1;
			if (count > 0)
			{
				queued.put(uri, count);
			}
			else
			{
				queued.remove(uri);
				cancelled.remove(uri);
			}
		}

		// Only a file this request created is removed, so a cancel or an error leaves no partial
		// file.
		if (output != null && (wasCancelled || error != null))
		{
			output.delete();
		}

		if (wasCancelled)
		{
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
		}
		else if (error != null)
		{
			broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(ERROR_MESSAGE, error));
		}
		else
		{
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
		}
	}

	/**
	 * Copies the body of uri into output. Returns the reason it was refused, or null when the body
	 * was copied or the download was cancelled. A response that is not 200 OK, or whose MIME type is
	 * one of UNACCEPTABLE_MIME_TYPES, is refused before output is created.
	 */
	private String download(Intent intent, String uri, File output) throws IOException
	{
		// DOWNLOADING is sent before connecting, so it also comes before an HTTP or MIME refusal.
		broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));

		URLConnection connection = new URL(uri).openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		String accept = intent.getStringExtra(ACCEPT_HEADER);
		if (accept != null)
		{
			connection.setRequestProperty("Accept", accept);
		}
		try
		{
			if (connection instanceof HttpURLConnection)
			{
				HttpURLConnection http = (HttpURLConnection)connection;
				// getResponseCode sends the request. Connections that are not HTTP skip the status
				// check.
				int code = http.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK)
				{
					return "HTTP " + code + " " + http.getResponseMessage() + ": " + uri;
				}
			}

			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES);
			// When there is no Content-Type or no list, every type is accepted.
			if (contentType != null && unacceptable != null)
			{
				// "text/html; charset=utf-8" gives "text/html".
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				if (unacceptable.contains(mimeType))
				{
					return "Unacceptable content type " + mimeType + ": " + uri;
				}
			}

			// an unknown length is sent as 0.
			long total = Math.max(connection.getContentLengthLong(), 0L);
			InputStream in = connection.getInputStream();
			try
			{
				OutputStream out = new FileOutputStream(output);
				try
				{
					byte[] buffer = new byte[8192];
					long progress = 0;
					// Starting one interval in the past makes the first chunk send a PROGRESS at
					// once.
					long lastProgressTime = System.nanoTime() - PROGRESS_INTERVAL_NANOS;
					int count;
					// The cancel check runs before each read, so a cancelled copy stops within one
					// 8192-byte chunk. It then returns null like a finished one, and the caller
					// tells the two apart by the cancelled mark.
					while (!isCancelled(uri) && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						progress += count;
						long now = System.nanoTime();
						if (now - lastProgressTime >= PROGRESS_INTERVAL_NANOS)
						{
							lastProgressTime = now;
							broadcastManager.sendBroadcast(
								reply(intent, "PROGRESS")
									.putExtra(PROGRESS_BYTES, progress)
									.putExtra(TOTAL_BYTES, total)
							);
						}
					}
				}
				finally
				{
					out.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			// The connection is disconnected even after a refusal or an IOException.
			if (connection instanceof HttpURLConnection)
			{
				((HttpURLConnection)connection).disconnect();
			}
		}
		return null;
	}

	/**
	 * Takes the queued lock because cancelled is written on the main thread.
	 */
	private boolean isCancelled(String uri)
	{
		synchronized (queued)
		{
			return cancelled.contains(uri);
		}
	}

	/**
	 * Every reply copies all extras of the request, so callers get their own keys back. Because
	 * CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
	 */
	private static Intent reply(Intent request, String action)
	{
		return new Intent(BROADCAST_PREFIX + action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(request);
	}
}
