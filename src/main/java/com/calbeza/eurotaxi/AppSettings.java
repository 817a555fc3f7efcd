/*
 * Keeps one RemoteConfig for the whole process: the first getInstance call builds it from the
 * caller's application context, copies that context into the inherited context field and applies
 * the defaults, and later calls return the same object.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The app's single RemoteConfig, holding the application context.
 */
public final class AppSettings
    extends RemoteConfig
{
    private static AppSettings instance;

    private Context appContext;

    private AppSettings(Context appContext)
    {
        this.appContext = appContext;
    }

    public static AppSettings getInstance(Context context)
    {
        if (instance == null)
        {
            // The caller's view-change notifier is swapped for null while the shared instance is
            // built and restored afterwards.
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppSettings(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        context = appContext;
        setDefaults();
    }
}
