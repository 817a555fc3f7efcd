/*
 * Lazily creates the single CounterTimer on the first getInstance call, built with the application
 * context so no activity is held. While it is constructed, the current OnViewChangedNotifier is
 * swapped for null and put back afterwards.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single CounterTimer for the app.
 */
public final class CounterTimer_
    extends CounterTimer
{
    private static CounterTimer_ instance;
    private Context context;

    private CounterTimer_(Context context)
    {
        this.context = context;
    }

    public static CounterTimer_ getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new CounterTimer_(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        // Later calls ignore the context passed in and return the first instance.
        return instance;
    }

    /**
     * CounterTimer has no injected fields.
     */
    private void initialize()
    {
    }
}
