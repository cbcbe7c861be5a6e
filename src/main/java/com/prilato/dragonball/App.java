/*
 * Stores the application context in a static field during onCreate; getContext, reachable only
 * within this package, returns null until that has run.
 */
package com.prilato.dragonball;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the statics that need one and are given none
 * (NetworkUtils, the cache map's directory). Set once, when the app starts.
 */
public class App extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext()
    {
        return context;
    }
}
