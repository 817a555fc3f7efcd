/*
 * Lazily builds one OrderPopupManager for the whole process and fills the fields it declares from
 * application-wide services. The first getInstance call creates and initialises it inside a null
 * view-notifier scope; every later call returns that same object and ignores its context argument.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.app.NotificationManager;
import android.content.Context;
import android.view.WindowManager;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.ContextHelper;
import com.calbeza.eurotaxi.OrderRepositoryFactory;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The app's single OrderPopupManager, holding the application context.
 */
public final class PopupViewFactory
    extends OrderPopupManager
{
    private static PopupViewFactory instance;

    private Context appContext;

    private PopupViewFactory(Context appContext)
    {
        this.appContext = appContext;
    }

    public static PopupViewFactory getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored so the long-lived manager holds no activity.
            instance = new PopupViewFactory(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    /**
     * Assigns the OrderPopupManager fields from system services and app singletons; it runs once,
     * before getInstance returns the instance.
     */
    private void initialize()
    {
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        serverClient = BookingServiceFactory.getInstance(appContext);
        orderQueue = OrderRepositoryFactory.getInstance(appContext);
        authManager = ContextHelper.getInstance(appContext);
        forcedSettings = AppSettings.getInstance(appContext);
        context = appContext;
    }
}
