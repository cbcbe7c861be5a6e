/*
 * A static helper that reports whether the device's active network is connected. The private
 * constructor stops instances from being made.
 */
package com.prilato.dragonball;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True when the active network is connected. Uses the application context kept by App.
	 */
	static boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager =
			(ConnectivityManager)App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// When there is no active network the result is null, which is reported as unavailable.
		return info != null && info.isConnected();
	}
}
