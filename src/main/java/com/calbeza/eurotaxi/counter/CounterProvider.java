/*
 * Lazily creates the app's single CounterManager, tied to the application context, on the first
 * getInstance call; the current notifier is set aside during construction and restored afterwards.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single CounterManager for the app, holding the application context.
 */
public final class CounterProvider
    extends CounterManager
{
    private static CounterProvider instance;
    private Context appContext;

    private CounterProvider(Context appContext)
    {
        this.appContext = appContext;
    }

    public static CounterProvider getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new CounterProvider(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        // Copies the context into CounterManager's field, which requestUpdates needs; getInstance
        // runs this before returning the instance.
        context = appContext;
    }
}
