/*
 * Gives every caller the same AuthManager: the first getInstance call builds it from the
 * application context, so the stored context outlives any activity, and later calls return that
 * object unchanged.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The app's single AuthManager, holding the application context.
 */
public final class ContextHelper
    extends AuthManager
{
    private static ContextHelper instance;

    private Context appContext;

    private ContextHelper(Context appContext)
    {
        this.appContext = appContext;
    }

    public static ContextHelper getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new ContextHelper(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        // Sets the inherited field every permission check reads.
        context = appContext;
    }
}
