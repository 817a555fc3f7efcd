/*
 * End-to-end test of the taximeter with the stub dispatch server. Simulated GPS fixes and
 * Robolectric's looper clock advance the trip; real sleeps give the app's background threads time;
 * the server's stored order is compared with the tariff. After the trip, it checks card payment
 * polling until success, and that completing the order clears the service and counter state.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calbeza.eurotaxi.counter.OrderCounter_;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.taxiLimon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import dispatchstub.Dispatch;

/**
 * A street trip on the taximeter, from the trip tab of the logged-in driver's main screen to the
 * card payment the dispatcher confirms. The city's tariff (drivers.json): 2 a minute, 10 a km.
 */
@RunWith(RobolectricTestRunner.class)
public class CounterTripTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(true);
    /**
     * The starting latitude; each drive call moves it north.
     */
    private double latitude = 52.52;

    /** A second later, a GPS fix kmNorth km north of the last, at 40 km/h. */
    private void drive(double kmNorth) {
        // Advances Robolectric's clock by 1 s, so consecutive fixes are a second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // About 111.2 km per degree of latitude, so drive(5) adds 5 / 111.2 ≈ 0.045 degrees.
        latitude += kmNorth / 111.2;
        DriverOnDuty.gps(latitude, 13.40, 40, 10);
    }

    @Test
    public void streetTripIsCountedFinishedAndPaidByCard() throws Exception {
        MainActivity_ main = duty.start();
        // Page 1 is the trip tab; idling lets its fragment be created.
        main.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        OrderFragment trip = main.tripFragment;

        drive(0);
        trip.counterStartButton.performClick();
        // Starting the counter sends a request on a background thread, so the test polls until the
        // order reaches COUNTER_ON.
        waitFor(() -> trip.order != null && trip.order.status == OrderStatus.COUNTER_ON);
        // The id is kept to look up the same order on the server later.
        long orderId = trip.order.orderId;
        waitFor(() -> trip.counterInfoText.getText().toString().contains("City"));
        // A look at another tab while counting: the panel's timer ticks on meanwhile, and the trip
        // page made again shows the counter.
        main.viewPager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Page 3 is far enough away that the trip fragment's view is destroyed, as this assertion
        // proves.
        assertNull(trip.getView());
        // A real sleep, because the panel's timer runs on a real thread.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        main.viewPager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> trip.counterInfoText.getText().toString().contains("City"));

        drive(0);
        // With the fixes at 649 and 651, about two minutes of trip time at 2 a minute gives 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(117)); // 2 minutes with the fixes
        // A 5 km jump north makes the trip distance 5 km, which at 10 a km gives 50.
        drive(5);
        trip.endTripButton.performClick();
        waitFor(() -> trip.order.status == OrderStatus.COUNTER_ORDER_FINISHED);

        Dispatch.Order finished = duty.server.dispatch.order(orderId);
        assertEquals("finished", finished.status);
        // Distance in km, with a tolerance of 0.05 for the spherical distance.
        assertEquals(5.0, finished.distance, 0.05);
        // 5 km × 10 + 2 min × 2 = 54, required exactly.
        assertEquals(50 + 4, finished.total, 0.0);
        assertEquals(View.VISIBLE, trip.completeButton.getVisibility());

        // The stub server marks the payment pending; the trip panel should show the pending text
        // with its progress indicator.
        duty.server.dispatch.setPayment(orderId, "pending", true);
        waitFor(() -> trip.paymentStatusText.getText().toString().equals(duty.app.getString(R.string.payment_status_pending)));
        assertEquals(View.VISIBLE, trip.paymentProgress.getVisibility());
        duty.server.dispatch.setPayment(orderId, "success", true);
        // The success text as the panel shows it, with a symbol in front.
        String paid = "\u2713 " + duty.app.getString(R.string.payment_status_success);
        waitFor(() -> trip.paymentStatusText.getText().toString().equals(paid));
        // Polling has ended: a later change on the server is not shown.
        duty.server.dispatch.setPayment(orderId, "error", true);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paid, trip.paymentStatusText.getText().toString());

        // Completing the order should clear it from both the service and the counter.
        trip.completeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BackgroundService.getInstance().getOrder());
        assertNull(OrderCounter_.getInstance(duty.app).currentOrderId);
    }
}
