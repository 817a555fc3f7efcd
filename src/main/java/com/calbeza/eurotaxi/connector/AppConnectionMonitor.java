/*
 * Supplies the single application-wide connection monitor. The first getInstance call builds it
 * from the application context and fills the base monitor's strings, popup state, notifier and
 * context. Later calls return that same object. Updates to the last-update time are moved onto the
 * main thread before they reach the base class.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.LocationTracker;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppConnectionMonitor
    extends ConnectionMonitor
{
    private static AppConnectionMonitor instance;

    private Context appContext;

    private AppConnectionMonitor(Context appContext)
    {
        this.appContext = appContext;
    }

    public static AppConnectionMonitor getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope;
            // The caller's view-change notifier is set aside while the monitor is built and put
            // back afterwards, which keeps construction out of that view scope.
            componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppConnectionMonitor(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        Resources resources = appContext.getResources();
        timeoutMessage = resources.getString(R.string.inform_driver_connection_timed_out);
        timeoutTitle = resources.getString(R.string.warning);
        activityState = PopupViewFactory.getInstance(appContext);
        notifier = LocationTracker.getInstance(appContext);
        context = appContext;
    }

    public void setLastUpdateTime(final long time) {
        // The update is queued on the main thread, so the base field changes only after this call
        // has returned.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
                public void run() {
                AppConnectionMonitor.super.setLastUpdateTime(time);
                }
            }, 0);
    }
}
