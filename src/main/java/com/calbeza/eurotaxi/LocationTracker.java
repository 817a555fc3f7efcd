/*
 * Shares one NotificationHelper across the app: the first getInstance call builds it from the
 * application context and fills its notification manager and overlay popup, and every later call
 * returns that same object.
 */
package com.calbeza.eurotaxi;

import android.app.NotificationManager;
import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The app's single NotificationHelper, holding the application context.
 */
public final class LocationTracker
    extends NotificationHelper
{
    private static LocationTracker instance;

    private Context appContext;

    private LocationTracker(Context appContext)
    {
        this.appContext = appContext;
    }

    public static LocationTracker getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new LocationTracker(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Built once from the application context, so the popup is shared by every caller of
        // getInstance rather than tied to one activity.
        overlayPopup = ColoredOverlayPopup.create(appContext);
    }
}
