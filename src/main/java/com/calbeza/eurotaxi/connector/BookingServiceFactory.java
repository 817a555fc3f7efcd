/*
 * Creates the process-wide ServerConnector on first use and fills its inherited clients and
 * context in initialize, each client built with this connector; later calls return the same
 * object.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.connector.rest.AuthClient;
import com.calbeza.eurotaxi.connector.rest.DriverApiClient;
import com.calbeza.eurotaxi.connector.rest.GeocoderClient;
import com.calbeza.eurotaxi.connector.rest.OrdersClient;
import com.calbeza.eurotaxi.connector.rest.PhotoReportClient;
import com.calbeza.eurotaxi.connector.rest.StatisticsClient;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single ServerConnector for the app, holding the application context. initialize fills the
 * inherited clients.
 */
public final class BookingServiceFactory
    extends ServerConnector
{
    private static BookingServiceFactory instance;
    /**
     * The application context, copied into the inherited context field at the end of initialize.
     */
    private Context appContext;

    private BookingServiceFactory(Context appContext)
    {
        this.appContext = appContext;
    }

    /**
     * Created on first use. The instance is assigned before initialize runs.
     */
    public static BookingServiceFactory getInstance(Context context)
    {
        if (instance == null)
        {
            // The AndroidAnnotations notifier is set to null while the object is built and
            // initialized, and the previous one restored afterwards.
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new BookingServiceFactory(context.getApplicationContext());
            // Inside the null check, so the clients and ServerConnection are built once per
            // process.
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        api = new DriverApiClient(this);
        authClient = new AuthClient(this);
        statisticsClient = new StatisticsClient(this);
        photoReportClient = new PhotoReportClient(this);
        geocoder = new GeocoderClient(this);
        orders = new OrdersClient(this);
        connection = new ServerConnection(this);
        // Set last, after all seven objects exist.
        context = appContext;
    }
}
