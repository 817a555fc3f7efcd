/*
 * Supplies the app-wide location connector. The first getInstance call builds it from the
 * application context and fills its inherited fields with error texts, settings, the booking
 * connector, counters and the booking service factory. Its two refresh entry points are posted to
 * the main thread before the inherited behaviour runs.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.counter.OrderCounter_;
import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LocationConnector
    extends KeepAliveHandler
{
    private LocationConnector(Context context)
    {
        this.context = context;
    }

    public static LocationConnector getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope;
            // The view-change notifier is cleared during construction and restored afterwards,
            // matching the other connectors.
            componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new LocationConnector(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        Resources resources = context.getResources();
        unknownLocationText = resources.getString(R.string.unknown_location);
        errorConnectingText = resources.getString(R.string.error_connecting_to_server);
        // Getting the booking connector here also creates it, and with it the shared connection
        // monitor, if neither exists yet.
        bookingConnector = BookingConnector.getInstance(context);
        orderCounter = OrderCounter_.getInstance(context);
        settings = AppSettings.getInstance(context);
        bookingServiceFactory = BookingServiceFactory.getInstance(context);
        counterProvider = CounterProvider.getInstance(context);
        appContext = context;
    }

    @Override
    public void refresh() {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run()
                {
                    LocationConnector.super.refresh();
                }
            }, 0);
    }

    /**
     * This can be called from any thread; the message reaches the inherited refreshFor only once
     * the main thread runs the posted task.
     */
    @Override
    void refreshFor(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run()
                {
                    LocationConnector.super.refreshFor(message);
                }
            }, 0);
    }

    private static LocationConnector instance;
    private Context context;
}
