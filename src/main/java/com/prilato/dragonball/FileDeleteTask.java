/*
 * Deletes the given paths on a background thread, then tells the listener on the main thread
 * whether every deletion succeeded.
 */
package com.prilato.dragonball;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the listener gets the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteResultListener
	{
		void onResult(boolean success);
	}

	private final DeleteResultListener listener;

	public FileDeleteTask(DeleteResultListener listener)
	{
		this.listener = listener;
	}

	/**
	 * True only when every given file was deleted.
	 */
	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			// &= is used rather than &&, so every path is still tried after one fails. With no
			// paths the result stays true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onResult(success);
	}
}
