/*
 * Drives the OrderCounter singleton with GPS fixes from DriverOnDuty.gps and moves time on with
 * the main looper's idleFor, so time and distance both come from the simulated clock.
 * startWithTariff starts an order and then applies the tariff; drive moves the clock one second
 * and then reports a fix kmNorth km further north. The tests check the distance, the duration and
 * the prices worked out from the tariff, including pausing and a resume after the singletons are
 * rebuilt.
 */
package com.calbeza.eurotaxi.counter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.DriverOnDuty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.time.Duration;

/**
 * The taximeter as the app creates it, fed by GPS fixes through the LocationManager and timed by
 * the SystemClock. Tariff: 2 a minute, 10 a km, minimum price 50.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCounterTest {
    /**
     * A degree of latitude is about 111.2 km, so this much latitude is about one kilometre north.
     */
    private static final double KM_NORTH = 1 / 111.2;

    private Application app;
    private OrderCounter counter;
    /**
     * Grows with each drive call; every test starts again from 49.23.
     */
    private double latitude = 49.23;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The singletons live as long as the test JVM: each test gets new ones on its own app.
        DriverOnDuty.newSingletons();
        counter = OrderCounter_.getInstance(app);
    }

    private void startWithTariff(long orderId) {
        counter.start(orderId);
        OrderCounter.Option tariff = new OrderCounter.Option();
        tariff.name = "City";
        tariff.value = new BigDecimal("2");
        tariff.valuePerKm = new BigDecimal("10");
        tariff.minimumPrice = new BigDecimal("50");
        counter.applyOption(tariff);
        // Runs the main looper's pending work, so the start and the tariff have taken effect
        // before the first fix.
        idle(Duration.ZERO);
    }

    /** A second later, a fix kmNorth km north of the last, at the given speed and accuracy. */
    private void drive(double kmNorth, float speedKmH, float accuracy) {
        idle(Duration.ofSeconds(1));
        latitude += kmNorth * KM_NORTH;
        DriverOnDuty.gps(latitude, 28.47, speedKmH, accuracy);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void distanceAndTimeArePricedByTheTariffAndTheMinimumPriceIsTheLeastToPay() {
        startWithTariff(7L);
        drive(0, 40, 10);
        idle(Duration.ofSeconds(86)); // 90 s with the fixes' seconds
        drive(1, 40, 10);
        drive(3, 40, 500);   // too inaccurate: dropped
        drive(0.03, 2, 10);  // standing: GPS drift adds nothing

        assertEquals(1.0, counter.getDistance(), 0.01);
        assertEquals(90, counter.getDuration());
        // Worked through: 1 km × 10 = 10 for the distance and 90 s × 2 / 60 = 3 for the time, so
        // the running total is 13, and the final total is raised to the minimum price of 50.
        assertEquals(10.0, counter.getCounterCost(), 0.1);
        assertEquals(3.0, counter.getFare(), 0.001);
        assertEquals(13.0, counter.getCurrentTotal().doubleValue(), 0.1);
        assertEquals(new BigDecimal("50"), counter.getFinalTotal());

        drive(4, 60, 10);
        // 4 more km make 5 km × 10 = 50, plus about 3 for the time: about 53, which is above the
        // minimum, so it is paid as it stands.
        assertEquals(53.0, counter.getFinalTotal().doubleValue(), 0.2);
    }

    @Test
    public void pausedCounterCountsNeitherTimeNorTheWayDriven() {
        startWithTariff(7L);
        drive(0, 40, 10);
        idle(Duration.ofSeconds(28));
        drive(1, 40, 10);
        // Before the pause: 1 + 28 + 1 = 30 s and 1 km. The 600 s and the 5 km driven while paused
        // are not counted.
        counter.pause();
        idle(Duration.ofSeconds(600));
        drive(5, 40, 10);

        counter.resume();
        idle(Duration.ofSeconds(28));
        // After resuming: 28 + 1 + 1 = 30 s, 60 s in all; only the last 1 km counts, for 2 km in
        // all.
        drive(1, 40, 10); // the first fix after the pause starts the next stretch
        drive(1, 40, 10);

        assertEquals(2.0, counter.getDistance(), 0.02);
        assertEquals(60, counter.getDuration());
    }

    @Test
    public void overdueWaitingIsChargedByTheMinuteAndTheTripGoesOnAfterARestart() throws Exception {
        startWithTariff(7L);
        // 2 km × 10 = 20 and 60 s × 2 / 60 = 2, and the 150 s of overdue waiting add the other 5
        // of the expected 27.
        counter.overdueWaitSeconds = 150;
        drive(0, 40, 10);
        idle(Duration.ofSeconds(57));
        drive(2, 40, 10);
        idle(Duration.ofSeconds(1));
        assertEquals(20.0 + 2.0 + 5.0, counter.getCurrentTotal().doubleValue(), 0.2);

        // A new process: new singletons, the trip preferences kept; the order is resumed.
        setUp();
        counter.resume(7L);
        idle(Duration.ZERO);

        assertEquals(2.0, counter.getDistance(), 0.02);
        assertEquals(60, counter.getDuration(), 1);
        assertEquals(150, counter.overdueWaitSeconds);
        assertEquals(CounterMode.ON.ordinal(), (int) new AppState(app).counterMode().get());
    }
}
