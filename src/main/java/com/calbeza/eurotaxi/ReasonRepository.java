/*
 * Gives the process one lazily created ReasonRepository, adding no members to PhotoReportStore;
 * getInstance builds it on the first call with the AndroidAnnotations notifier swapped out, and
 * returns that same object afterwards.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The app's single PhotoReportStore.
 */
public final class ReasonRepository
    extends PhotoReportStore
{
    private static ReasonRepository instance;

    private Context appContext;

    private ReasonRepository(Context appContext)
    {
        this.appContext = appContext;
    }

    public static ReasonRepository getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            // Only the application context is kept.
            instance = new ReasonRepository(context.getApplicationContext());
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }
}
