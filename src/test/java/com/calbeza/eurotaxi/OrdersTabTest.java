/*
 * Drives the orders tab against the in-process dispatch stub: orders are created on the stub, the
 * app is started on tab 2, and the tab's ListView is read for its day headers and order rows. Rows
 * are then tapped, and orders are changed and cancelled on the stub while the list is awaited
 * until it follows. Every check that depends on data reaching the app goes through waitFor,
 * because the app receives it asynchronously. The order helper builds the two-stop stub orders
 * that all rows use.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.format.DateFormat;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.taxiLimon.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import dispatchstub.Dispatch;

/** The orders tab: the driver's booked orders and the orders on offer, by day. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTabTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(true);

    @Test
    public void ordersAreGroupedByDayATapOpensOneAndTheChannelRefreshesThem() throws Exception {
        // The stub's dispatch is both where orders are created and where later changes are pushed
        // from (updateOrder, cancelOrder).
        Dispatch dispatch = duty.server.dispatch;
        // The local time is about noon (DriverOnDuty): 23:59 is later today.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        long tonight = dispatch.createOrder(order("Soborna 1", day.getTime())).orderId;
        // Adding a day to the 23:59 calendar gives tomorrow at 23:59, which is why row 4 later
        // shows "23:59".
        day.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrow = dispatch.createOrder(order("Kelecka 5", day.getTime())).orderId;
        // Booked for now: it becomes the driver's current order.
        long booked = dispatch.createOrder(order("Pirogova 3", null)).orderId;
        duty.connector.api.book(booked);
        // Booked under call sign 102 and not through the driver's connector; the expected count of
        // 5 (two day headers and three orders) leaves this order out of the list.
        dispatch.orderAction("102", dispatch.createOrder(order("Zamostyanska 9", null)).orderId, "book", null);

        duty.start().goToTab(2);
        ListView list = duty.main.ordersFragment.listView;
        // The driver's current order comes with another load.
        waitFor(() -> list.getCount() == 5 && BackgroundService.getInstance().getOrder() != null);
        App app = duty.app;
        Date now = new Date();
        // Rebuilds the header text: the today string, " - ", the two-digit day, the month name in
        // upper case, and the four-digit year. DateFormat uses the default locale, as the app's
        // header would.
        String today = app.getString(R.string.today) + " - " + DateFormat.format("dd", now) + " "
                + DateFormat.format("MMMM", now).toString().toUpperCase() + " " + DateFormat.format("yyyy", now);
        assertEquals(today, ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.mainTextView)).getText());
        // Row layout: today's header at 0, the current order first under it at 1, tonight's order
        // at 2, tomorrow's header at 3 and tomorrow's order at 4.
        assertEquals(booked, ((Order) list.getItemAtPosition(1)).orderId);
        assertEquals(tonight, ((Order) list.getItemAtPosition(2)).orderId);
        // Only the part before " - " is compared, so tomorrow's date suffix need not be rebuilt.
        assertEquals(app.getString(R.string.tomorrow), list.getItemAtPosition(3).toString().split(" - ")[0]);
        assertEquals(tomorrow, ((Order) list.getItemAtPosition(4)).orderId);
        // substring(0, 5) keeps only the HH:mm part of the row's time text.
        assertEquals("23:59", ((OrderItemView) list.getAdapter().getView(4, null, list)).timeTextView.getText().toString().substring(0, 5));

        // Tapping the current order shows a toast and does not open it; both position and id are
        // passed as the row index.
        list.performItemClick(null, 1, 1);
        assertEquals(app.getString(R.string.its_current_order), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 4, 4);
        // getNextStartedActivity takes the recorded intent off the queue, so the later tap's
        // intent is read fresh.
        Intent details = shadowOf(duty.main).getNextStartedActivity();
        assertEquals(OrderDetailsActivity_.class.getName(), details.getComponent().getClassName());
        assertEquals(tomorrow, ((Order) details.getParcelableExtra("order")).orderId);

        dispatch.updateOrder(tomorrow, new ObjectMapper().readTree("{\"cost\": 150}"));
        // BigDecimal.equals also compares scale, so the row's cost must arrive as 150 with scale
        // 0, not as 150.00.
        waitFor(() -> new BigDecimal(150).equals(((Order) list.getItemAtPosition(4)).cost));
        dispatch.cancelOrder(booked);
        // Cancelling the current order removes one row: headers are now at 0 and 2, tonight at 1
        // and tomorrow at 3.
        waitFor(() -> list.getCount() == 4);
        assertEquals(tonight, ((Order) list.getItemAtPosition(1)).orderId);
        assertEquals(tomorrow, ((Order) list.getItemAtPosition(3)).orderId);

        // With the background service gone, a tap still opens the order.
        duty.service.destroy();
        list.performItemClick(null, 3, 3);
        assertEquals(tomorrow, ((Order) shadowOf(duty.main).getNextStartedActivity().getParcelableExtra("order")).orderId);
    }

    /**
     * A null preOrderTime builds an order for now; a date makes it a preorder at that time. The
     * cost is always 100 and the route always ends at "Central Station".
     */
    private static Dispatch.Order order(String from, Date preOrderTime) {
        Dispatch.Order order = new Dispatch.Order();
        order.route = new String[] {from, "Central Station"};
        order.cost = new BigDecimal(100);
        order.preOrderTime = preOrderTime;
        return order;
    }
}
