/*
 * Supplies one booking connector for the whole app and decides which thread each inherited
 * operation runs on. The first getInstance call builds it from the application context, and
 * initialize fills the inherited fields with localized texts, settings, repositories and the
 * shared connection monitor. Callbacks that report order results are posted to the main thread.
 * Loading, removing, reloading and range updates go to a background executor. The lower-level
 * send, create, update and delete steps refuse to run on the main thread.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.content.res.Resources;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.LocationTracker;
import com.calbeza.eurotaxi.OrderRepositoryFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONException;
import org.json.JSONObject;

public final class BookingConnector
    extends ConnectionManager
{
    /**
     * Only getInstance constructs this, and the context it passes is already the application
     * context.
     */
    private BookingConnector(Context context)
    {
        this.context = context;
    }

    public static BookingConnector getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope;
            // The active view-change notifier is cleared while building and restored afterwards,
            // so construction is not tied to whatever view scope is active at the time.
            componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new BookingConnector(context.getApplicationContext());
            // initialize must run once right after construction, because every inherited field it
            // sets stays null until then.
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        Resources resources = context.getResources();
        appState = new AppState(context);
        unfinishedBookingText = resources.getString(R.string.you_have_unfinished_booking);
        successfulBookingText = resources.getString(R.string.successful_booking);
        removeOrderText = resources.getString(R.string.remove_order_message);
        bookingServiceFactory = BookingServiceFactory.getInstance(context);
        // The connector holds the same monitor instance that every other
        // AppConnectionMonitor.getInstance caller receives.
        connectionMonitor = AppConnectionMonitor.getInstance(context);
        settings = AppSettings.getInstance(context);
        notificationHelper = LocationTracker.getInstance(context);
        orderRepository = OrderRepositoryFactory.getInstance(context);
        // appContext and context hold the same application context: one is the inherited field and
        // the other is private to this class.
        appContext = context;
    }

    /**
     * The base handler is posted to the main thread with no delay, so it runs after this method
     * returns. The same pattern applies to every notify and on-order callback below.
     */
    @Override
    protected void notifyOrderFailed(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.notifyOrderFailed(message);
                }
            }, 0);
    }

    @Override
    protected void notifyOrderRemoved(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.notifyOrderRemoved(message);
                }
            }, 0);
    }

    @Override
    protected void notifyOrderDone(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.notifyOrderDone(message);
                }
            }, 0);
    }

    @Override
    protected void notifyOrderError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.notifyOrderError(message);
                }
            }, 0);
    }

    @Override
    protected void onOrderDeleted(final long orderId) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.onOrderDeleted(orderId);
                }
            }, 0);
    }

    /**
     * status is handed to the main-thread runnable by reference, so changes the caller makes to it
     * after this returns are visible when the base handler runs.
     */
    @Override
    protected void onOrderLoaded(final JSONObject status, final long orderId) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.onOrderLoaded(status, orderId);
                }
            }, 0);
    }

    @Override
    protected void notifyUnfinishedBooking(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.notifyUnfinishedBooking(message);
                }
            }, 0);
    }

    @Override
    protected void onOrderCreated(final JSONObject status) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.onOrderCreated(status);
                }
            }, 0);
    }

    @Override
    protected void onOrderUpdated(final JSONObject status) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.onOrderUpdated(status);
                }
            }, 0);
    }

    @Override
    void notifyConnectionError(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    BookingConnector.super.notifyConnectionError(message);
                }
            }, 0);
    }

    /**
     * The base load runs on a background executor thread so network work stays off the main
     * thread. Any throwable is handed to the default uncaught-exception handler instead of being
     * lost inside the executor.
     */
    @Override
    void loadOrder(final long id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                @Override
                public void execute() {
                    try {
                        BookingConnector.super.loadOrder(id);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    @Override
    void removeOrder(final long id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                @Override
                public void execute() {
                    try {
                        BookingConnector.super.removeOrder(id);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    /**
     * start and end are passed unchanged to the base range update; this wrapper checks neither
     * their order nor their bounds.
     */
    @Override
    void updateOrderRange(final long start, final long end) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                @Override
                public void execute() {
                    try {
                        BookingConnector.super.updateOrderRange(start, end);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    @Override
    void reloadOrder(final long id) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
                @Override
                public void execute() {
                    try {
                        BookingConnector.super.reloadOrder(id);
                    } catch (Throwable e) {
                        Thread.getDefaultUncaughtExceptionHandler()
                            .uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    /**
     * Unlike the asynchronous wrappers above, this runs on the caller's thread and only asserts
     * that it is a background thread. It must therefore be reached from a background task, because
     * calling it on the main thread throws.
     */
    @Override
    void sendOrder(String type) {
        BackgroundExecutor.checkBgThread();
        super.sendOrder(type);
    }

    @Override
    protected void sendOrderWithData(String type, JSONObject status)
    throws JSONException
    {
        BackgroundExecutor.checkBgThread();
        super.sendOrderWithData(type, status);
    }

    @Override
    protected void updateOrderWithData(String type, JSONObject status)
    throws JSONException
    {
        BackgroundExecutor.checkBgThread();
        super.updateOrderWithData(type, status);
    }

    @Override
    protected void createOrderWithData(String type, JSONObject status)
    throws JSONException
    {
        BackgroundExecutor.checkBgThread();
        super.createOrderWithData(type, status);
    }

    @Override
    protected void deleteOrderWithData(String type, JSONObject status)
    throws JSONException
    {
        BackgroundExecutor.checkBgThread();
        super.deleteOrderWithData(type, status);
    }

    /**
     * This carries the same background-thread assertion as the order helpers, and a JSONException
     * from the base call propagates to the caller unchanged.
     */
    @Override
    protected void sendBooking(JSONObject status)
    throws JSONException
    {
        BackgroundExecutor.checkBgThread();
        super.sendBooking(status);
    }

    @Override
    protected void updateBooking(JSONObject status)
    throws JSONException
    {
        BackgroundExecutor.checkBgThread();
        super.updateBooking(status);
    }

    /**
     * Holds the one connector handed out by getInstance; it is null until the first call.
     */
    private static BookingConnector instance;
    private Context context;
}
