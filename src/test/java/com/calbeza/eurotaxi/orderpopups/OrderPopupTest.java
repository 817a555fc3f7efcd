/*
 * Robolectric tests that feed NewOrderMessage and RemoveOrderMessage objects into an idle
 * BackgroundService_ and check the overlay popups that the OrderPopupManager puts up. setUp calls
 * DriverOnDuty.newSingletons(), grants overlay drawing and marks the app as not in the foreground
 * before it takes the service and the manager. tearDown removes every popup afterwards. Each test
 * delivers its messages, idles the main looper so that posted work has run, and then reads the
 * open windows and their texts through DriverOnDuty.windows() and texts().
 */
package com.calbeza.eurotaxi.orderpopups;

import static com.calbeza.eurotaxi.DriverOnDuty.texts;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static com.calbeza.eurotaxi.DriverOnDuty.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.calbeza.eurotaxi.App;
import com.calbeza.eurotaxi.DriverOnDuty;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxiLimon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.math.BigDecimal;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderPopupTest {

    private App app;
    private BackgroundService_ service;
    private OrderPopupManager popups;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        DriverOnDuty.newSingletons();
        // Makes Settings.canDrawOverlays report true under Robolectric, so any overlay-permission
        // check in the popup code passes.
        ShadowSettings.setCanDrawOverlays(true);
        App.isForeground = false;
        service = DriverOnDuty.idleService();
        popups = PopupViewFactory.getInstance(app);
        // The app's own screens are not in front (MainActivity.onPause).
        popups.enabled = false;
    }

    @After
    public void tearDown() {
        // Removes every popup the test opened, so no window outlives the test and skews the next
        // test's window counts.
        popups.removeAllPopups();
    }

    /**
     * The service's listener hands new and removed orders to the popup manager while the app is in
     * the background: one overlay window at a time, the rest queued.
     */
    @Test
    public void newOrdersShowOnePopupAtATimeAndAFailedCancelKeepsIt() throws Exception {
        service.onNewOrder(order(1, 120, "Soborna 1", "Kelecka 5"));
        service.onNewOrder(order(2, 80, "Pirogova 3", "Zamostyanska 9"));
        // Runs whatever the two calls posted to the main looper, so the windows checked below
        // reflect both orders.
        shadowOf(Looper.getMainLooper()).idle();

        // Two orders give only one window, because the second order waits behind the first.
        assertEquals(1, windows().size());
        List<String> texts = texts(windows().get(0));
        assertTrue(texts.toString(), texts.contains("Soborna 1"));
        assertTrue(texts.contains("Kelecka 5"));
        assertTrue(texts.contains("120 " + app.getString(R.string.currency_name)));
        // The counter includes the waiting order, so both orders together give 2.
        assertTrue(texts.contains(app.getString(R.string.orders_in_the_air) + " 2"));

        RemoveOrderMessage removed = new RemoveOrderMessage();
        removed.orderId = 1;
        service.onOrderRemoved(removed);
        shadowOf(Looper.getMainLooper()).idle();

        // Removing the shown order 1 lets order 2 take the single window, and the counter drops to
        // 1.
        assertEquals(1, windows().size());
        NotificationPopupView second = (NotificationPopupView) windows().get(0);
        texts = texts(second);
        assertTrue(texts.toString(), texts.contains("Pirogova 3"));
        assertTrue(texts.contains("80 " + app.getString(R.string.currency_name)));
        assertTrue(texts.contains(app.getString(R.string.orders_in_the_air) + " 1"));

        // Cancel rejects the order on the server; with no server the reply is null, so the popup
        // stays and its buttons work again.
        second.findViewById(R.id.orderCancel).performClick();
        // The click disables the buttons at once, before any reply has come back.
        assertFalse(second.orderBookingLayout.isEnabled());
        // Waits until the progress bar is hidden, which marks the end of the cancel request;
        // asserting right after the click would race the reply.
        waitFor(() -> second.progressBar.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, second.progressBar.getVisibility());
        assertTrue(second.orderBookingLayout.isEnabled());
        assertEquals(1, windows().size());
    }

    /**
     * Removing a queued order leaves the displayed forced order's receipt confirmation scheduled.
     */
    @Test
    public void removingAQueuedOrderKeepsTheForcedConfirmation() {
        NewOrderMessage forced = order(3, 100, "Soborna 1");
        forced.orderForced = true;
        service.onNewOrder(forced);
        service.onNewOrder(order(4, 90, "Pirogova 3"));
        shadowOf(Looper.getMainLooper()).idle();
        // Order 3 arrived first, so it is the popup on screen, and because it is forced it has a
        // timer.
        assertNotNull(popups.forcedTimer);

        RemoveOrderMessage removed = new RemoveOrderMessage();
        removed.orderId = 4;
        service.onOrderRemoved(removed);
        shadowOf(Looper.getMainLooper()).idle();

        // Order 4 was only queued, so removing it leaves order 3's window in place.
        assertEquals(1, windows().size());
        assertNotNull(popups.forcedTimer);
    }

    /**
     * Builds a message with status "new" and the given id, cost and route. For example, order(1,
     * 120, "Soborna 1", "Kelecka 5") is shown as "120 " plus the currency name, with both
     * addresses among the popup's texts.
     */
    private static NewOrderMessage order(long id, int cost, String... route) {
        NewOrderMessage order = new NewOrderMessage();
        order.orderId = id;
        order.status = "new";
        order.route = route;
        order.cost = new BigDecimal(cost);
        return order;
    }
}
