package com.calbeza.eurotaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.os.Looper;

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.LocationConnector;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.AnalyticsData;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.counter.CounterManager2;
import com.calbeza.eurotaxi.counter.CounterManager3;
import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.eurotaxi.service.BackgroundService_;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import dispatchstub.DispatchServer;

/**
 * Driver 101 on duty against the stub server: logged in through the REST client as the login screen
 * does, the background service running, and the main screen on top.
 */
class DriverOnDuty {
    final App app = (App) RuntimeEnvironment.getApplication();
    final DispatchServer server;
    final ServerConnector connector;
    ServiceController<BackgroundService_> service;
    ActivityController<MainActivity_> screen;
    MainActivity_ main;

    DriverOnDuty() throws Exception {
        // The app's singletons made anew on this test's app.
        for (Class<?> type : new Class<?>[] {BookingConnector.class, BookingServiceFactory.class, AppConnectionMonitor.class,
                LocationConnector.class, OrderRepositoryFactory.class, LocationTracker.class, PopupViewFactory.class,
                CounterManager3.class, CounterManager2.class, CounterProvider.class, AppSettings.class, ContextHelper.class,
                SharedRestErrorHandler.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new DispatchServer().start(0);
        server.pointAppHere();
        connector = BookingServiceFactory.getInstance(app);
        connector.connectTo("driver-api.example", 443);
        String token = connector.authClient.authenticate(new DriverInfoMessage("101", "alpha", "4242", "9.9", "en",
                "cityCab", false, new AnalyticsData(new String[0]))).authToken;
        connector.setAuthToken(token);
        new AppState(app).edit().callSign().put("101").password().put("alpha").authToken().put(token).loggedIn().put(true).apply();
    }

    MainActivity_ start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        service = Robolectric.buildService(BackgroundService_.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService_.class), service.get().onBind(null));
        screen = Robolectric.buildActivity(MainActivity_.class).setup();
        main = screen.get();
        waitFor(() -> main.backgroundService != null);
        return main;
    }

    void stop() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (BackgroundService_.getInstance() != null && service != null) {
            service.get().logout();
            service.destroy();
        }
        BookingConnector.getInstance(app).stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("Timed out waiting");
    }
}
