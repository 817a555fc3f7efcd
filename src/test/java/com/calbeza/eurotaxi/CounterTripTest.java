package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.calbeza.eurotaxi.counter.CounterManager2;
import com.calbeza.eurotaxi.counter.CounterManager3;
import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxiLimon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;

import dispatchstub.Dispatch;
import dispatchstub.DispatchServer;

/**
 * A street trip on the taximeter, from the trip tab of the logged-in driver's main screen to the
 * card payment the dispatcher confirms. The city's tariff (drivers.json): 2 a minute, 10 a km.
 */
@RunWith(RobolectricTestRunner.class)
public class CounterTripTest {
    private Application app;
    private DispatchServer server;
    private ServiceController<BackgroundService_> service;
    private ActivityController<MainActivity_> main;
    private double latitude = 52.52;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LoginTest.setUpLogin(app);
        for (Class<?> type : new Class<?>[] {CounterManager3.class, CounterManager2.class, CounterProvider.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new DispatchServer().start(0);
        server.pointAppHere();
    }

    @After
    public void tearDown() {
        // The service and the screen sit in static places (the service's instance, EventBus).
        main.pause().stop().destroy();
        service.get().logout();
        service.destroy();
        server.stop();
    }

    /** A second later, a GPS fix kmNorth km north of the last, at 40 km/h. */
    private void drive(double kmNorth) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        latitude += kmNorth / 111.2;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(13.40);
        fix.setSpeed(40 / 3.6F);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streetTripIsCountedFinishedAndPaidByCard() throws Exception {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.callSignInput.setText("101");
        login.passwordInput.setText("alpha");
        login.loginButton.performClick();
        waitFor(login::isFinishing);
        service = Robolectric.buildService(BackgroundService_.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService_.class), service.get().onBind(null));
        main = Robolectric.buildActivity(MainActivity_.class).setup();
        main.get().viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        OrderFragment trip = main.get().tripFragment;

        drive(0);
        trip.counterStartButton.performClick();
        waitFor(() -> trip.order != null && trip.order.status == OrderStatus.COUNTER_ON);
        long orderId = trip.order.orderId;
        waitFor(() -> trip.counterInfoText.getText().toString().contains("City"));

        drive(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(117)); // 2 minutes with the fixes
        drive(5);
        trip.endTripButton.performClick();
        waitFor(() -> trip.order.status == OrderStatus.COUNTER_ORDER_FINISHED);

        Dispatch.Order finished = server.dispatch.order(orderId);
        assertEquals("finished", finished.status);
        assertEquals(5.0, finished.distance, 0.05);
        assertEquals(50 + 4, finished.total, 0.0);
        assertEquals(View.VISIBLE, trip.completeButton.getVisibility());

        server.dispatch.setPayment(orderId, "pending", true);
        waitFor(() -> trip.paymentStatusText.getText().toString().equals(app.getString(R.string.payment_status_pending)));
        assertEquals(View.VISIBLE, trip.paymentProgress.getVisibility());
        server.dispatch.setPayment(orderId, "success", true);
        String paid = "\u2713 " + app.getString(R.string.payment_status_success);
        waitFor(() -> trip.paymentStatusText.getText().toString().equals(paid));
        // Polling has ended: a later change on the server is not shown.
        server.dispatch.setPayment(orderId, "error", true);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paid, trip.paymentStatusText.getText().toString());

        trip.completeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BackgroundService.getInstance().getOrder());
        assertNull(CounterManager3.getInstance(app).currentOrderId);
    }
}
