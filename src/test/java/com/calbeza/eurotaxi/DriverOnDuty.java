/*
 * JUnit rule that prepares each test in before and undoes it in after. before resets statics,
 * fixes the time zone, grants permissions, starts the stub server and, if the rule is on duty,
 * logs in. Tests then call start, startService or idleService; after shuts down only what these
 * opened and restores the time zone. The static helpers drive Robolectric while the app's own
 * threads work in real time: waitFor runs the main looper until a condition holds, gps feeds
 * location fixes, and windows, overlayMessage and texts read what is on screen.
 */
package com.calbeza.eurotaxi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.LocationConnector;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.AnalyticsData;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.counter.CounterTimer_;
import com.calbeza.eurotaxi.counter.OrderCounter_;
import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.eurotaxi.utils.DialogHelper;
import com.calbeza.eurotaxi.utils.SectorProviderFactory;
import com.calbeza.taxiLimon.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import dispatchstub.DispatchServer;

/**
 * A test's app against the stub server (a rule): new singletons, the permissions the screens ask
 * for and overlays granted, the server started and the app pointed at it. The local time is about
 * noon (a fixed offset), so the times of day a test picks stay on today's date. logOn (before the
 * test when on duty): driver 101 logged in through the REST client as the login screen does;
 * start: the background service running and the main screen on top.
 */
public class DriverOnDuty extends ExternalResource {
    /**
     * The application object Robolectric created for the current test.
     */
    public final App app = (App) RuntimeEnvironment.getApplication();
    private final boolean onDuty;
    /**
     * Captured when the rule is built, so after can restore the zone that before replaced.
     */
    private final TimeZone zone = TimeZone.getDefault();
    public DispatchServer server;
    public ServerConnector connector;
    /**
     * Set only by startService; idleService leaves it null, so after doesn't destroy a service
     * that was never created.
     */
    ServiceController<BackgroundService_> service;
    ActivityController<MainActivity_> screen;
    MainActivity_ main;

    public DriverOnDuty(boolean onDuty) {
        this.onDuty = onDuty;
    }

    @Override
    protected void before() throws Exception {
        // Picks an offset that puts local time near noon, rounded to whole minutes. At 09:00:30
        // UTC, 43200 − 32430 = 10770 seconds, then 10770 / 60 × 60 = 10740, giving +02:59 and a
        // local time of 11:59:30. The offset always stays within ±12 hours.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) (43200 - System.currentTimeMillis() / 1000 % 86400) / 60 * 60)));
        // Done before the server starts so that no singleton keeps state from an earlier test.
        newSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // Lets the app add its overlay windows.
        ShadowSettings.setCanDrawOverlays(true);
        server = new DispatchServer().start(0);
        // Done before logOn, whose connector talks to the server.
        server.pointAppHere();
        if (onDuty) {
            logOn();
        }
    }

    /** The app's singletons and statics as a new process has them (they outlive a test). */
    public static void newSingletons() throws Exception {
        // Every class here must declare a static field named instance; otherwise getDeclaredField
        // throws and every test using the rule fails.
        for (Class<?> type : new Class<?>[] {BookingConnector.class, BookingServiceFactory.class, AppConnectionMonitor.class,
                LocationConnector.class, OrderRepositoryFactory.class, LocationTracker.class, PopupViewFactory.class,
                OrderCounter_.class, CounterTimer_.class, CounterProvider.class, AppSettings.class, ContextHelper.class,
                SharedRestErrorHandler.class, SectorProviderFactory.class, ReasonRepository.class, TimeOptions.class,
                DialogHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null receiver sets the static field, so the next getInstance builds a fresh
            // object.
            instance.set(null, null);
        }
        // The app is treated as being in front, as a running app would be.
        App.isForeground = true;
    }

    /** Driver 101 logged in through the REST client. */
    public DriverOnDuty logOn() throws Exception {
        connector = BookingServiceFactory.getInstance(app);
        connector.connectTo("driver-api.example", 443);
        // The token comes from a real request to the stub server.
        String token = connector.authClient.authenticate(new DriverInfoMessage("101", "alpha", "4242", "9.9", "en",
                "cityCab", false, new AnalyticsData(new String[0]))).authToken;
        // The connector and the saved state both get the token: the first for requests in this
        // process, the second for screens that read the stored login.
        connector.setAuthToken(token);
        // With loggedIn saved, the main screen doesn't go to the login screen, as it does in
        // LaunchTest.
        new AppState(app).edit().callSign().put("101").password().put("alpha").authToken().put(token).loggedIn().put(true).apply();
        return this;
    }

    /** The background service started, and bound as the main screen binds it. */
    public BackgroundService_ startService() {
        // create() runs the service's onCreate.
        service = Robolectric.buildService(BackgroundService_.class).create();
        return bind(service.get());
    }

    /** The background service without its onCreate (which opens the server channel), bound. */
    public static BackgroundService_ idleService() throws Exception {
        BackgroundService_ service = Robolectric.buildService(BackgroundService_.class).get();
        // init_ is private, so it is found and called by reflection; it sets the fields just as
        // onCreate would, without the rest of onCreate.
        Method init = BackgroundService_.class.getDeclaredMethod("init_");
        init.setAccessible(true);
        init.invoke(service);
        return bind(service);
    }

    private static BackgroundService_ bind(BackgroundService_ service) {
        App app = (App) RuntimeEnvironment.getApplication();
        // Registers the service's binder, so that a bindService call for this component gets it
        // back.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService_.class), service.onBind(null));
        return service;
    }

    MainActivity_ start() throws Exception {
        startService();
        // setup takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(MainActivity_.class).setup();
        main = screen.get();
        // The binding reaches the activity through the main looper, so the test waits for it.
        waitFor(() -> main.backgroundService != null);
        return main;
    }

    @Override
    protected void after() {
        // The screen comes down first, while the service it is bound to still exists.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Only a service that is still alive and was created by startService is logged out and
        // destroyed.
        if (BackgroundService_.getInstance() != null && service != null) {
            service.get().logout();
            service.destroy();
        }
        BookingConnector.getInstance(app).stop();
        server.stop();
        // Restored last, so the teardown steps above still ran in the test's zone.
        TimeZone.setDefault(zone);
    }

    /** On the login screen, callSign and password typed and login tapped. */
    static LoginActivity_ logIn(LoginActivity_ login, String callSign, String password) {
        login.callSignInput.setText(callSign);
        login.passwordInput.setText(password);
        login.loginButton.performClick();
        return login;
    }

    /** Runs the main looper until the condition holds (10 s at most); background work runs on real threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for 10 s, about 500 checks at most, idling the main looper before each
        // one so that work posted from other threads runs.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // An AssertionError, so a timeout shows up as a test failure.
        throw new AssertionError("Timed out waiting");
    }

    /** A GPS fix given to the LocationManager, then the main looper run. */
    public static Location gps(double latitude, double longitude, float speedKmH, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Location speed is in m/s, so 40 km/h becomes 40 / 3.6 ≈ 11.1 m/s.
        fix.setSpeed(speedKmH / 3.6F);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are set, so the fix counts as current for code that checks either one.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idles so the listeners receive the fix before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    /** The windows on screen; the app adds and removes some on its background threads. */
    public static List<View> windows() {
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (int tries = 1; ; tries++) {
            try {
                // The window list can change while it is being read, and a RuntimeException from
                // that is retried.
                return windows.getViews();
            } catch (RuntimeException changedMeanwhile) {
                // After 100 failed tries, the last exception is thrown.
                if (tries == 100) {
                    throw changedMeanwhile;
                }
            }
        }
    }

    /** The text of the overlay message on screen, or null. */
    public static String overlayMessage() {
        for (View window : windows()) {
            // Returns the first window that has this view; null only if no window has it.
            TextView message = window.findViewById(R.id.messageTextView);
            if (message != null) {
                return message.getText().toString();
            }
        }
        return null;
    }

    /** The texts of the view and its children that are shown. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that isn't VISIBLE hides its whole subtree, so the check on the parent is enough.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            }
            // Depth-first in child order, with the parent's own text first; Buttons are TextViews,
            // so their labels are included.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
