/*
 * Exercises the order and trip screens against the stub dispatch. setUp starts the main screen
 * through the rule. offer creates an order on the stub and waits for the app's repository to hold
 * it. openFromNotification sends the notification intent to the main screen and builds the time
 * chooser it starts. book books through that chooser and returns the main screen's trip fragment.
 * The tests act on fragment views and check both the app's state and the stub's copy of the order,
 * waiting with waitFor because the app talks to the stub asynchronously. Chooser controllers are
 * taken through pause, stop and destroy when done.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.gps;
import static com.calbeza.eurotaxi.DriverOnDuty.overlayMessage;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.taxiLimon.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dispatchstub.Dispatch;
import dispatchstub.DispatchServer;

/**
 * The trip screen: an order offered to driver 101 is opened in the time chooser, booked, and
 * then worked on the main screen's trip tab.
 */
@RunWith(RobolectricTestRunner.class)
public class TripScreenTest {
    @Rule
    public final DriverOnDuty driver = new DriverOnDuty(true);
    /**
     * Field initializers run in declaration order, so driver must stay declared above this field.
     */
    private final App app = driver.app;
    private DispatchServer server;
    private ActivityController<MainActivity_> main;

    @Before
    public void setUp() throws Exception {
        // The app's sounds (Robolectric knows no media of its own).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The stub server and the main screen controller are read from the rule only after start.
        driver.start();
        server = driver.server;
        main = driver.screen;
    }

    /** The dispatcher offers an order at a fixed price; the app has it. */
    private long offer(String from) throws Exception {
        // Every offered order has the same fields, which later checks read back: the route row
        // shows "Soborna 1 Gate 2" (start point plus comment), the price shows "95.00" and the
        // commission shows "9.5".
        Dispatch.Order order = new Dispatch.Order();
        order.route = new String[] {from, "Kelecka 5"};
        order.comment = "Gate 2";
        order.phone = "+380671112233";
        order.cost = new BigDecimal("95");
        order.commissionAmount = new BigDecimal("9.50");
        long id = server.dispatch.createOrder(order).orderId;
        // The chooser looks the order up by id, so it must be in the app's repository before the
        // chooser opens.
        waitFor(() -> OrderRepositoryFactory.getInstance(app).findById(id) != null);
        return id;
    }

    /** The driver taps the order's notification: the main screen opens the time chooser. */
    private ActivityController<TimeChooserActivity_> openFromNotification(long id) {
        // Clears earlier started intents, so the next one read is the chooser the main screen
        // starts.
        shadowOf(app).clearNextStartedActivities();
        // newIntent hands the GO_TO_TIME_CHOOSING action and the orderId to the running main
        // screen, as a notification tap would.
        main.newIntent(new Intent(app, MainActivity_.class).setAction("GO_TO_TIME_CHOOSING").putExtra("orderId", id));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeChooserActivity_.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(TimeChooserActivity_.class, opened).setup();
    }

    /** The driver books the order in the time chooser in 5 minutes; the trip tab has it. */
    private OrderFragment book(long id) throws Exception {
        ActivityController<TimeChooserActivity_> chooser = openFromNotification(id);
        chooser.get().orderFragment.shortArrivalButton.performClick();
        waitFor(chooser.get()::isFinishing);
        // The finished chooser is destroyed so it does not stay alive into the next step.
        chooser.pause().stop().destroy();
        return main.get().tripFragment;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void orderIsBookedIn5MinutesThenArrivedAtStartedAndFinishedAtItsPrice() throws Exception {
        long id = offer("Soborna 1");
        ActivityController<TimeChooserActivity_> chooser = openFromNotification(id);
        OrderFragment offered = chooser.get().orderFragment;
        assertEquals(2, offered.routeListView.getAdapter().getCount());
        View start = offered.routeListView.getAdapter().getView(0, null, offered.routeListView);
        assertEquals("Soborna 1 Gate 2", text(start.findViewById(R.id.pointDescription)));
        assertEquals("95.00", text(offered.priceText));
        // The commission is shown as "9.5" while the price is shown as "95.00", so the two are
        // formatted differently.
        assertEquals("9.5", text(offered.commissionText));
        assertEquals(View.VISIBLE, offered.acceptLayout.getVisibility());
        assertEquals("< 5", text(offered.shortArrivalButton));

        offered.shortArrivalButton.performClick();
        waitFor(chooser.get()::isFinishing);
        chooser.pause().stop().destroy();
        Dispatch.Order booked = server.dispatch.order(id);
        assertEquals("101", booked.callSign);
        // The 5-minute option sets the arrival to 5 × 60000 = 300000 ms after the booking time on
        // the stub.
        assertEquals(5 * 60000L, booked.arrivalTime.getTime() - booked.bookingTime.getTime());
        // After booking, the main pager shows page 1, the trip tab.
        assertEquals(1, main.get().viewPager.getCurrentItem());
        OrderFragment trip = main.get().tripFragment;
        assertEquals(id, trip.order.orderId);
        assertEquals(OrderStatus.CONFIRMED, trip.order.status);
        assertEquals("+380671112233", text(trip.phoneText));
        assertEquals(View.VISIBLE, trip.confirmedLayout.getVisibility());
        assertEquals(View.GONE, trip.completeButton.getVisibility());
        // The arrival countdown starts at 5:00; either 5:00 or any 4:xx is accepted, depending on
        // whether a tick has passed.
        waitFor(() -> text(trip.timerText).matches("4:\\d\\d|5:00"));

        trip.onPlaceButton.performClick();
        waitFor(() -> trip.order.status == OrderStatus.ARRIVED);
        // booked is the stub's own order object, so its status is read as it is now.
        assertEquals("arrived", booked.status);
        assertEquals(View.VISIBLE, trip.arrivedLayout.getVisibility());
        // After arrival the timer counts up again from 0:00.
        waitFor(() -> text(trip.timerText).matches("0:0\\d"));

        // A position fix is fed before the trip starts.
        gps(52.5163, 13.4049, 0, 10);
        trip.getView().findViewById(R.id.startTripAfterLanding).performClick();
        waitFor(() -> trip.order.status == OrderStatus.LANDED);
        assertEquals("landed", booked.status);
        assertEquals(View.GONE, trip.completeButton.getVisibility());
        trip.actionButton.performClick();
        // Finishing clears the current order; the stub's total then equals the order's cost of 95,
        // compared with no tolerance.
        waitFor(() -> BackgroundService.getInstance().getOrder() == null);
        assertEquals("finished", booked.status);
        assertEquals(95, booked.total, 0);
    }

    @Test
    public void customMinutesAreChosenFromTheRemoteConfigListOrTheChoiceIsLeft() throws Exception {
        long id = offer("Soborna 1");
        ActivityController<TimeChooserActivity_> chooser = openFromNotification(id);
        OrderFragment offered = chooser.get().orderFragment;
        // Position 0 is "back" and position 2 is "20". The first pass returns to the accept
        // buttons without booking; the second books for 20 minutes.
        for (int position : new int[] {0, 2}) {
            offered.myTimeButton.performClick();
            assertEquals(View.VISIBLE, offered.customTimeLayout.getVisibility());
            ListAdapter minutes = offered.timeListView.getAdapter();
            List<Object> shown = new ArrayList<>();
            for (int i = 0; i < minutes.getCount(); i++) {
                shown.add(minutes.getItem(i));
            }
            // The list is the back entry followed by the minute choices from the remote config.
            assertEquals(Arrays.asList(app.getString(R.string.back), "15", "20", "25", "30", "40", "50", "60"), shown);
            offered.timeListView.performItemClick(null, position, position);
            assertEquals(View.VISIBLE, offered.acceptLayout.getVisibility());
        }
        waitFor(chooser.get()::isFinishing);
        chooser.pause().stop().destroy();
        Dispatch.Order booked = server.dispatch.order(id);
        // 20 minutes is 20 × 60000 = 1200000 ms between booking and arrival.
        assertEquals(20 * 60000L, booked.arrivalTime.getTime() - booked.bookingTime.getTime());
    }

    @Test
    public void preorderIsBookedAndLaterReportedOnPlaceFromTheOrderQueue() throws Exception {
        Dispatch.Order preorder = new Dispatch.Order();
        preorder.route = new String[] {"Pirogova 3"};
        // An order time one hour (3600000 ms) ahead makes this a preorder.
        preorder.preOrderTime = new Date(System.currentTimeMillis() + 3600000L);
        long id = server.dispatch.createOrder(preorder).orderId;
        waitFor(() -> OrderRepositoryFactory.getInstance(app).findById(id) != null);
        ActivityController<TimeChooserActivity_> chooser = openFromNotification(id);
        OrderFragment offered = chooser.get().orderFragment;
        assertEquals(View.VISIBLE, offered.preOrderAcceptLayout.getVisibility());
        // The expected time is formatted as HH:mm in the default locale, matching the start of the
        // preorder text.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(preorder.preOrderTime);
        assertTrue(text(offered.preOrderText).startsWith(app.getString(R.string.order_time) + ": " + time));
        offered.getView().findViewById(R.id.preOrderOk).performClick();
        waitFor(chooser.get()::isFinishing);
        assertEquals("101", preorder.callSign);
        // Booking a preorder does not make it the current order.
        assertNull(BackgroundService.getInstance().getOrder());

        ActivityController<OrderDetailsActivity_> details = Robolectric.buildActivity(OrderDetailsActivity_.class,
                OrderDetailsActivity_.intent(app).order(offered.order).get()).setup();
        chooser.pause().stop().destroy();
        details.get().orderFragment.onPlaceButton.performClick();
        waitFor(details.get()::isFinishing);
        assertTrue(details.get().arrivedReported);
        assertEquals("arrived", preorder.status);
        // Reporting on place makes the preorder the current order and switches the main screen to
        // the trip tab.
        assertEquals(id, BackgroundService.getInstance().getOrder().orderId);
        assertEquals(1, main.get().viewPager.getCurrentItem());
        details.pause().stop().destroy();

        // Opened again while it is the current order: the driver is sent to the trip tab.
        main.get().goToTab(0);
        details = Robolectric.buildActivity(OrderDetailsActivity_.class, OrderDetailsActivity_.intent(app).order(offered.order).get()).setup();
        details.get().orderFragment.onPlaceButton.performClick();
        // Running the main looper lets the "anotherOrder" dialog fragment attach before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        BaseDialogFragment dialog = (BaseDialogFragment) details.get().getFragmentManager().findFragmentByTag("anotherOrder");
        assertEquals(app.getString(R.string.you_have_unfinished_order), text(dialog.mainTextView));
        assertEquals(app.getString(R.string.go_to_the_order), text(dialog.alertDialogButton));
        // The dialog's button closes the details screen and leaves the trip tab showing.
        dialog.alertDialogButton.performClick();
        waitFor(details.get()::isFinishing);
        assertEquals(1, main.get().viewPager.getCurrentItem());
        details.pause().stop().destroy();
    }

    @Test
    public void rejectedOrderAndOrderTakenByAnotherDriverLeaveTheChooser() throws Exception {
        long rejected = offer("Soborna 1");
        ActivityController<TimeChooserActivity_> chooser = openFromNotification(rejected);
        chooser.get().orderFragment.getView().findViewById(R.id.orderCancel).performClick();
        waitFor(chooser.get()::isFinishing);
        chooser.pause().stop().destroy();
        // The stub records the rejecting call sign, and the app drops the order from its
        // repository.
        assertTrue(server.dispatch.order(rejected).rejectedBy.contains("101"));
        assertNull(OrderRepositoryFactory.getInstance(app).findById(rejected));

        long taken = offer("Pirogova 3");
        chooser = openFromNotification(taken);
        // Call sign 102 books the order while the chooser is open; the chooser must close by
        // itself and the removal message must appear.
        server.dispatch.orderAction("102", taken, "book", null);
        waitFor(chooser.get()::isFinishing);
        chooser.pause().stop().destroy();
        waitFor(() -> app.getString(R.string.remove_order_message).equals(overlayMessage()));
        assertNull(OrderRepositoryFactory.getInstance(app).findById(taken));

        // Also after the chooser is turned: its kept fragment still hears of the removal.
        long turned = offer("Lesi Ukrainky 7");
        chooser = openFromNotification(turned);
        chooser.recreate();
        server.dispatch.orderAction("102", turned, "book", null);
        waitFor(chooser.get()::isFinishing);
        chooser.pause().stop().destroy();
    }

    @Test
    public void onTheTripTabTheClientIsCalledTheRouteNavigatedSosSentAndTheOrderCancelled() throws Exception {
        long id = offer("Central Station");
        OrderFragment trip = book(id);
        // Clears started intents, so the call intent is the next one read.
        shadowOf(app).clearNextStartedActivities();
        trip.phoneText.performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to a tel: URI built from the order's phone.
        assertEquals("tel:+380671112233", call.getDataString());

        // Registers a handler for the navigation app's route action, so the app finds a navigator
        // for the route tap.
        Intent yandex = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new ActivityInfo();
        navigator.activityInfo.packageName = "ru.yandex.yandexnavi";
        navigator.activityInfo.name = "ru.yandex.yandexnavi.Map";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(yandex, navigator);
        // Tapping the first route stop starts navigation; the destination is sent in the lat_to
        // and lon_to extras.
        trip.routeListView.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(yandex.getAction(), route.getAction());
        assertEquals(52.5251, route.getDoubleExtra("lat_to", 0), 1e-9);
        assertEquals(13.3694, route.getDoubleExtra("lon_to", 0), 1e-9);

        // The fix is fed before the long press, so the alarm sent to the stub carries this
        // latitude.
        gps(52.5163, 13.4049, 0, 10);
        trip.getView().findViewById(R.id.logo_on_trip_screen).performLongClick();
        waitFor(() -> !server.dispatch.alarms().isEmpty());
        assertEquals(52.5163, (Double) server.dispatch.alarms().get(0).get("latitude"), 1e-9);

        trip.getView().findViewById(R.id.cancelOrder).performClick();
        assertEquals(View.VISIBLE, trip.cancelLayout.getVisibility());
        // The client-refused cancel button sends the reason CLIENT_REFUSED to the stub and clears
        // the current order.
        trip.userCancelButton.performClick();
        waitFor(() -> BackgroundService.getInstance().getOrder() == null);
        assertEquals("CLIENT_REFUSED", server.dispatch.order(id).cancelReason);
        assertEquals(app.getString(R.string.successful_cancellation), overlayMessage());
    }

    @Test
    public void theTripPageIsMadeAgainWhenTheDriverComesBackFromAnotherTab() throws Exception {
        OrderFragment trip = book(offer("Soborna 1"));
        // Tab 3 is far enough away that the pager drops the trip page's view, so getView is null.
        tapTab(3);
        assertNull(trip.getView());
        // The page's one-second timers tick on meanwhile.
        Thread.sleep(2500);
        // Runs the main-looper tasks that came due during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        tapTab(1);
        // The same fragment object gets a new view, filled again from the current order.
        assertEquals("+380671112233", text(trip.phoneText));
        // Time has passed since booking, so the countdown is now below 5:00.
        waitFor(() -> text(trip.timerText).matches("4:\\d\\d"));
    }

    /** The driver taps the tab; the pager's scroll to it ends as its frames are drawn. */
    private void tapTab(int tab) {
        ((View) main.get().tabLayout.getTabAt(tab).view).performClick();
        // Advances the main looper by a second so the pager's scroll can run. computeScroll then
        // does what drawn frames would do and moves the scroll on to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.get().viewPager.computeScroll();
        main.get().viewPager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancellationFromTheServerClearsTheTrip() throws Exception {
        OrderFragment trip = book(offer("Soborna 1"));
        server.dispatch.cancelOrder(trip.order.orderId);
        // trip.order becomes null once the server's cancellation reaches the app.
        waitFor(() -> trip.order == null);
        assertEquals(app.getString(R.string.current_order_was_cancelled), overlayMessage());
        // The waiting timer is stopped.
        Field waiting = OrderFragment.class.getDeclaredField("arrivalTimer");
        waiting.setAccessible(true);
        assertNull(waiting.get(trip));
        assertNull(BackgroundService.getInstance().getOrder());
        // With no order, the order id field shows the "order absent" text and the confirmed layout
        // is hidden.
        assertEquals(app.getString(R.string.order_is_absent), text(trip.orderIdText));
        assertEquals(View.GONE, trip.confirmedLayout.getVisibility());
    }

    @Test
    public void refusedUnavailableAndUnansweredBookings() throws Exception {
        // Driver 102 took the order and its removal never reached the app: the booking is refused.
        long taken = offer("Soborna 1");
        // The stub's status changes without any message to the app, so the app still offers the
        // order.
        server.dispatch.order(taken).status = "accepted";
        ActivityController<TimeChooserActivity_> chooser = openFromNotification(taken);
        chooser.get().orderFragment.longArrivalButton.performClick();
        waitFor(chooser.get()::isFinishing);
        chooser.pause().stop().destroy();
        // The destroyed chooser's fragment object still holds the booking result.
        assertEquals(BookingResult.UNSUCCESSFULL_BOOKING, chooser.get().orderFragment.bookingResult);
        assertNull(OrderRepositoryFactory.getInstance(app).findById(taken));
        // After a refused booking the main screen stays on tab 0.
        assertEquals(0, main.get().viewPager.getCurrentItem());

        // Chosen in a popup while the dispatch is unavailable: refused, and not sent again on return.
        long offered = offer("Pirogova 3");
        server.dispatch.setUnavailable("Busy");
        // outsideAction makes the chooser book at once on setup with LESS_THEN_5_MINUTES, with no
        // button tapped.
        chooser = Robolectric.buildActivity(TimeChooserActivity_.class, TimeChooserActivity_.intent(app).orderId(offered)
                .outsideAction(ArrivalOption.LESS_THEN_5_MINUTES).get()).setup();
        OrderFragment trip = chooser.get().orderFragment;
        // Both the result and the booking flag being cleared are needed before the stub is made
        // available again.
        waitFor(() -> trip.bookingResult == BookingResult.ACTION_UNAVAILABLE && !trip.booking);
        server.dispatch.setUnavailable(null);
        // Pausing and resuming must not send the booking again: the flag stays false and the
        // stub's order is still "new".
        chooser.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trip.booking);
        assertEquals(View.VISIBLE, trip.acceptLayout.getVisibility());
        assertEquals("new", server.dispatch.order(offered).status);

        // No answer from the order channel: the driver is told and may book again.
        Field settings = ConnectionManager.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(BookingConnector.getInstance(app), new RemoteConfig() {
            @Override
            public int getUdpMaxMessageTotalWaitingTimeMs() {
                return 1000;
            }
        });
        // With the channel stopped, the booking gets no answer.
        server.channel.stop();
        trip.shortArrivalButton.performClick();
        waitFor(() -> trip.bookingResult == BookingResult.LOST_CONNECTION && !trip.booking);
        assertEquals(app.getString(R.string.error_connecting_to_server), ShadowToast.getTextOfLatestToast());
        // The accept layout is enabled again and the chooser stays open, so the driver can book
        // again.
        assertTrue(trip.acceptLayout.isEnabled());
        assertFalse(chooser.get().isFinishing());
        chooser.pause().stop().destroy();
    }
}
