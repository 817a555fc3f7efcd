/*
 * Builds finished trips on the stub through the driver's connector and walks the statistics
 * screens. The office tab opens the month list, a month opens its days, a day opens its trips, and
 * Up leads back. Each screen is built from the intent the previous one started (open) and read
 * once its list reaches an expected row count (list). A second test checks that a destroyed
 * statistics screen shows no error toasts.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.taxiLimon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.Calendar;

import dispatchstub.Dispatch;

/** Statistics from the office tab: the months, a month's days, a day's trips. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(true);

    @Test
    public void monthsOpenTheirDaysAndADayItsTrips() throws Exception {
        // Two trips this month total 300. The third trip of 50 is moved into last month by
        // changing its finishTime on the stub after it has finished.
        trip(200, "Soborna 1");
        trip(100, "Kelecka 5");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // trip returns the order id, and order(id) gives the stub's order, whose finishTime is
        // overwritten.
        duty.server.dispatch.order(trip(50, "Pirogova 3")).finishTime = lastMonth.getTime();
        duty.start().goToTab(3);
        duty.main.officeFragment.getView().findViewById(R.id.statisticsLayout).performClick();

        // The month list settles at three rows; rows 1 and 2 hold this month and last month.
        ListView months = list(open(StatisticsActivity_.class), 3);
        // Columns are trips, income, commissions and gain. This month: 2 trips, 200 + 100 =
        // 300.00, commissions 30.00, gain 300 − 30 = 270.00. Last month: 1 trip, 50.00, 5.00,
        // 45.00. The commissions here are 10% of the fares.
        assertRow(months, 1, "2", "300.00", "30.00", "270.00");
        assertRow(months, 2, "1", "50.00", "5.00", "45.00");
        // Month rows carry no day.
        assertNull(((StatisticsEntry) months.getItemAtPosition(1)).date.day);

        // Tapping a month starts another StatisticsActivity, which lists that month's days.
        months.performItemClick(null, 1, 1);
        StatisticsActivity_ monthScreen = open(StatisticsActivity_.class);
        ListView days = list(monthScreen, 2);
        assertRow(days, 1, "2", "300.00", "30.00", "270.00");
        // Both trips finished today, so the only day row is today's day of the month.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), (int) ((StatisticsEntry) days.getItemAtPosition(1)).date.day);

        days.performItemClick(null, 1, 1);
        StatisticsDailyOrdersActivity_ dayScreen = open(StatisticsDailyOrdersActivity_.class);
        ListView trips = list(dayScreen, 3);
        Spending first = (Spending) trips.getItemAtPosition(1);
        assertEquals("Soborna 1 - Central Station", first.comment);
        // The first trip: sum 200.00 and gain 180.00, which is 200 minus a commission of 20.
        assertEquals("200.00", first.sum);
        assertEquals("180.00", first.gain);
        assertEquals("Kelecka 5 - Central Station", ((Spending) trips.getItemAtPosition(2)).comment);

        // Up: the day goes back to its month, the statistics to the main screen.
        shadowOf(dayScreen).clickMenuItem(android.R.id.home);
        // Up on the day screen only finishes it.
        assertTrue(dayScreen.isFinishing());
        shadowOf(monthScreen).clickMenuItem(android.R.id.home);
        Intent main = shadowOf(monthScreen).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // Up on the month screen starts the main screen with CLEAR_TOP. The mask ignores any other
        // flags on the intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aClosedStatisticsScreenShowsNoMoreErrors() throws Exception {
        // The screen is set up and destroyed at once, before any error can arrive.
        Robolectric.buildActivity(StatisticsActivity_.class).setup().destroy();
        // The stub now answers with "Try later", so the booking that follows fails while no
        // statistics screen is alive.
        duty.server.dispatch.setUnavailable("Try later");
        duty.connector.api.book(duty.server.dispatch.createOrder(new Dispatch.Order()).orderId);
        // Runs the queued main-thread work, so any toast would already have been shown before the
        // count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** A finished trip of the driver with the given fare; returns its order id. */
    private long trip(int fare, String from) {
        // Takes an order through the whole trip on the connector: book, on place, start, finish.
        // The fare is both the order's cost and the finishing message's second value.
        Dispatch.Order order = new Dispatch.Order();
        order.route = new String[] {from, "Central Station"};
        order.cost = new BigDecimal(fare);
        long id = duty.server.dispatch.createOrder(order).orderId;
        duty.connector.api.book(id);
        duty.connector.api.reportOnPlace(id);
        duty.connector.api.startTrip(id);
        duty.connector.api.finishTrip(id, new TripFinishingMessage(3.5, fare));
        return id;
    }

    /** The activity the last screen started, as the app starts it. */
    private <T extends Activity> T open(Class<T> type) {
        // Takes the next started intent from the application and checks its class before building
        // the screen from it.
        Intent intent = shadowOf(duty.app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView list(Activity screen, int rows) throws Exception {
        // The two screen types hold their list in differently named fields; any other Activity
        // type would fail the cast.
        ListView list = screen instanceof StatisticsActivity_ ? ((StatisticsActivity_) screen).statisticsList
                : ((StatisticsDailyOrdersActivity_) screen).listView;
        // Lists fill asynchronously, so the row count is waited for.
        waitFor(() -> list.getCount() == rows);
        return list;
    }

    /** The row as it shows: trips, income, commissions, gain. */
    private static void assertRow(ListView list, int position, String... columns) {
        // A null convert view makes the adapter build a fresh row view to read.
        StatisticsRowView row = (StatisticsRowView) list.getAdapter().getView(position, null, list);
        assertEquals(columns[0], row.ordersView.getText().toString());
        assertEquals(columns[1], row.incomeView.getText().toString());
        assertEquals(columns[2], row.spendingView.getText().toString());
        assertEquals(columns[3], row.profitView.getText().toString());
    }
}
