/*
 * Gives the app one OrderCounter, built on first request with the application context and with
 * every collaborator the superclass relies on assigned before it is returned. getInstance creates
 * it and calls initComponents inside a null view-notifier scope; after that the same object goes
 * to every caller. The overridden applyOption and applyState post the superclass's work to the UI
 * thread, and updateInBackground hands it to the background executor, so callers may call them
 * from any thread and they return before the work runs.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.PreferenceStore;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Process-wide single instance that moves OrderCounter work onto fixed threads: option and state
 * changes go to the UI thread, updates go to the background executor.
 */
public final class OrderCounter_ extends OrderCounter {
    /**
     * Set once by getInstance and never cleared, so it lives as long as the process.
     */
    private static OrderCounter_ instance;
    /**
     * The application context from getInstance; initComponents builds every collaborator from it.
     */
    private Context context;

    private OrderCounter_(Context context) {
        super();
        this.context = context;
    }

    /**
     * Only the first call creates the instance; later calls return it unchanged and ignore the
     * context they pass.
     */
    public static OrderCounter_ getInstance(Context context) {
        if (OrderCounter_.instance == null) {
            // A null notifier is active while components are wired, and the caller's notifier is
            // restored afterwards, so setup never registers into the caller's view scope.
            OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept, not the caller's, so this long-lived object does
            // not hold an activity.
            OrderCounter_.instance = new OrderCounter_(context.getApplicationContext());
            OrderCounter_.instance.initComponents();
            OnViewChangedNotifier.replaceNotifier(previousScope);
        }
        return OrderCounter_.instance;
    }

    /**
     * Assigns the fields OrderCounter declares; it must finish before the instance is handed out,
     * since the superclass methods read them.
     */
    private void initComponents() {
        Resources resources = this.context.getResources();
        this.preferenceStore = new PreferenceStore(this.context);
        this.unknownLocationText = resources.getString(R.string.unknown_location_in_counter);
        this.counterTimer = CounterTimer_.getInstance(this.context);
        this.counterProvider = CounterProvider.getInstance(this.context);
        this.bookingServiceFactory = BookingServiceFactory.getInstance(this.context);
        this.appSettings = AppSettings.getInstance(this.context);
        this.bookingConnector = BookingConnector.getInstance(this.context);
        this.appContext = this.context;
    }

    @Override
    public void applyOption(final Option option) {
        // Posted with zero delay, so the option is applied later even when the caller is already
        // on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The qualified super call runs OrderCounter's own code; a plain applyOption call
                // here would reach this override and post itself again without end.
                OrderCounter_.super.applyOption(option);
            }
        }, 0L);
    }

    @Override
    public void applyState(final boolean enabled) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // As in applyOption, the superclass body runs here, not this override.
                OrderCounter_.super.applyState(enabled);
            }
        }, 0L);
    }

    @Override
    void updateInBackground() {
        // Anything thrown is passed to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // Runs OrderCounter's own body on the background thread; a plain call would
                    // re-enter this override and queue another task.
                    OrderCounter_.super.updateInBackground();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }
}
