/*
 * Lazily created, process-wide instance of StateStore, made the same way as the other generated
 * singletons.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The single StateStore of the app.
 */
public final class DialogHelper
    extends StateStore
{
    private static DialogHelper instance;

    private DialogHelper() {
    }

    public static DialogHelper getInstance(Context context)
    {
        if (instance == null)
        {
            // The current view-change notifier is set aside as null while the instance is built
            // and is put back afterwards, so building it doesn't involve whatever notifier is
            // active.
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new DialogHelper();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }
}
