/*
 * Lazily created, process-wide instance of SectorProvider; the context parameter is not used.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The single SectorProvider of the app, shared by the main screen and the map.
 */
public final class SectorProviderFactory
    extends SectorProvider
{
    private static SectorProviderFactory instance;

    private SectorProviderFactory() {
    }

    public static SectorProviderFactory getInstance(Context context)
    {
        if (instance == null)
        {
            // The active view-change notifier is replaced with null during construction and then
            // restored, so the new instance is built without it.
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SectorProviderFactory();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }
}
