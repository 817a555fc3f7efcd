package com.calbeza.eurotaxi.counter;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single CounterTimer for the app.
 */
public final class CounterManager2
    extends CounterTimer
{
    private static CounterManager2 instance;
    private Context context;

    private CounterManager2(Context context)
    {
        this.context = context;
    }

    public static CounterManager2 getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new CounterManager2(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    /**
     * CounterTimer has no injected fields.
     */
    private void initialize()
    {
    }
}
