/*
 * Exercises the main screen of a logged-on driver against the stub dispatch server: the tabs, the
 * air tab's order list, booking by swipe, the order popups shown while the app is in the
 * background, and the two ways back to the login screen. Each test changes the server through
 * duty.server.dispatch, then polls with waitFor until the screen or the app's order store reflects
 * the change. Where the UI posts its work, the test idles the main looper. The helpers list,
 * swipeRight and popups read the views or drive them the way a finger would.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.texts;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.calbeza.eurotaxi.orderpopups.NotificationPopupView;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.twitter.sdk.android.core.Twitter;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxiLimon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dispatchstub.Dispatch;

/** The logged-on driver's main screen: its tabs, the air tab's order list, the order popups. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(true);
    private final App app = duty.app;

    /**
     * Only the start address varies, and it is the text the list rows show. The returned id is the
     * server's.
     */
    private long newOrder(String from) {
        Dispatch.Order order = new Dispatch.Order();
        order.route = new String[] {from, "Kelecka 5"};
        return duty.server.dispatch.createOrder(order).orderId;
    }

    @Test
    public void tabsShowAndSwitchOnTaps() throws Exception {
        // The app created in a new process, where the Twitter kit is not set up yet: the first
        // main screen has the news tab.
        Field kit = Twitter.class.getDeclaredField("instance");
        // The kit's private static instance is cleared by reflection, together with
        // TwitterConfig.instance, so that onCreate below sets both up again.
        kit.setAccessible(true);
        kit.set(null, null);
        TwitterConfig.instance = null;
        app.onCreate();
        MainActivity_ screen = duty.start();
        TabLayout tabs = screen.tabLayout;
        // Five tabs in this order; index 4, the news tab, is the one NewsTest opens with
        // goToTab(4).
        assertEquals(5, tabs.getTabCount());
        assertEquals(app.getString(R.string.air), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.trip), tabs.getTabAt(1).getText().toString());
        assertEquals(app.getString(R.string.orders), tabs.getTabAt(2).getText().toString());
        assertEquals(app.getString(R.string.office), tabs.getTabAt(3).getText().toString());
        assertEquals(app.getString(R.string.twitter_news), tabs.getTabAt(4).getText().toString());
        assertEquals(0, screen.viewPager.getCurrentItem());

        ((View) tabs.getTabAt(3).view).performClick();
        // The tab click posts the page change, and idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, screen.viewPager.getCurrentItem());
    }

    @Test
    public void dispatchersOrdersShowInTheAirListAndASwipeBooksOne() throws Exception {
        // This order exists before the screen starts, so the first load brings it in; the second
        // order arrives while the list is shown.
        long first = newOrder("Soborna 1");
        MainActivity_ screen = duty.start();
        // The adapter is null until the first load, hence the null check before the count.
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 1);
        long second = newOrder("Pirogova 3");
        waitFor(() -> list(screen).getAdapter().getItemCount() == 2);
        // Idling lets the RecyclerView lay out the row for the new item before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = list(screen);
        // The newer order is at the top. The first argument prints the row's texts if the check
        // fails.
        assertTrue(texts(list.getChildAt(0)).toString(), texts(list.getChildAt(0)).contains("Pirogova 3"));
        assertTrue(texts(list.getChildAt(1)).contains("Soborna 1"));

        // Tapping a row opens the time chooser for that order, passing its id as the orderId
        // extra.
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeChooserActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals(second, opened.getLongExtra("orderId", 0));

        // Row 1 is the older order, "Soborna 1"; swiping it books it for this driver.
        swipeRight(list, list.getChildAt(1));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Booked: it left the store too, so the map and a list made anew leave it out.
        assertNull(OrderRepositoryFactory.getInstance(app).findById(first));
        // Another driver books the other order: it leaves the list.
        duty.server.dispatch.orderAction("102", second, "book", null);
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        // The swipe booked the order for 101, this driver's call sign.
        assertEquals("101", duty.server.dispatch.order(first).callSign);
        try {
            duty.server.dispatch.orderAction("102", first, "book", null);
            // An AssertionError is not a Dispatch.Failure, so it escapes the catch and fails the
            // test if the server accepts a second booking.
            throw new AssertionError("booked twice");
        } catch (Dispatch.Failure refused) {
            assertEquals("101", duty.server.dispatch.order(first).callSign);
        }
    }

    @Test
    public void dispatchersChangeToAnOrderOnOfferShowsInItsRow() throws Exception {
        long id = newOrder("Soborna 1");
        MainActivity_ screen = duty.start();
        waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 1);
        // The JSON gives only the fields to change: a new route and a cost of 120.
        duty.server.dispatch.updateOrder(id, new ObjectMapper().readTree("{\"route\": [\"Pirogova 3\", \"Kelecka 5\"], \"cost\": 120}"));
        waitFor(() -> texts(list(screen).getChildAt(0)).contains("Pirogova 3"));
        assertEquals(120, OrderRepositoryFactory.getInstance(app).findById(id).cost.intValue());
        // Besides redrawing the row, the app tells the driver through the overlay message that an
        // order changed.
        assertEquals(app.getString(R.string.some_order_was_updated), DriverOnDuty.overlayMessage());
    }

    @Test
    public void inTheBackgroundANewOrderPopsUpAndIsBookedOrRejectedFromThere() throws Exception {
        // Android starts the manifest's content providers with the process; Robolectric leaves it to the test.
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Builds and creates every provider the manifest declares, with its ProviderInfo.
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        duty.start();
        // The driver leaves the app (Home): ProcessLifecycleOwner tells the app a moment later.
        duty.screen.pause().stop();
        // One second is enough for the delayed lifecycle event to arrive and clear
        // App.isForeground.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(App.isForeground);
        long accepted = newOrder("Soborna 1");
        // A new order while in the background adds a popup window and a notification whose id is
        // the order id cast to int.
        waitFor(() -> popups().size() == 1);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) accepted));
        NotificationPopupView popup = popups().get(0);
        assertTrue(texts(popup).contains("Soborna 1"));
        // The popup is a system overlay window, so it can show over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) popup.getLayoutParams()).type);
        // Cleared so the next started activity is the one the popup's button opens.
        shadowOf(app).clearNextStartedActivities();
        // The tap removes the popup and starts the time chooser. Building that activity from the
        // intent completes the booking.
        popup.findViewById(R.id.lessThen10Minutes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popups().isEmpty());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(TimeChooserActivity_.class, chooser).setup();
        // It is the current order, and the main screen went to the trip tab (CounterEvent).
        waitFor(() -> duty.main.viewPager.getCurrentItem() == 1);
        assertEquals("101", duty.server.dispatch.order(accepted).callSign);
        // The background service now holds the booked order as its current one.
        assertEquals(accepted, BackgroundService.getInstance().getOrder().orderId);

        long rejected = newOrder("Pirogova 3");
        waitFor(() -> popups().size() == 1);
        // The cancel button rejects the offer, and the server records this driver among those who
        // rejected it.
        popups().get(0).findViewById(R.id.orderCancel).performClick();
        waitFor(() -> popups().isEmpty());
        assertTrue(duty.server.dispatch.order(rejected).rejectedBy.contains("101"));
    }

    /** The order popups on screen, over other apps. */
    private List<NotificationPopupView> popups() {
        // Keeps only the popup views among the windows DriverOnDuty reports, in the order they
        // come.
        List<NotificationPopupView> popups = new ArrayList<>();
        for (View window : DriverOnDuty.windows()) {
            if (window instanceof NotificationPopupView) {
                popups.add((NotificationPopupView) window);
            }
        }
        return popups;
    }

    @Test
    public void firedDriverIsLoggedOutToTheLoginScreenWithTheReason() throws Exception {
        duty.start();
        // Cleared so the wait below sees only the activity started after the firing.
        shadowOf(app).clearNextStartedActivities();
        // The server fires the driver while the main screen is up; the app reacts without any tap.
        duty.server.dispatch.fire("101", "Fired");
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals("SACK_DRIVER", next.getAction());
        assertFalse(new AppState(app).isLoggedOn().get());
        // The background work ended too: its notification, its restart alarm, the service.
        assertTrue(shadowOf(duty.service.get()).isForegroundStopped());
        // No alarm is left scheduled, so nothing restarts the background work.
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(BackgroundService_.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lostConnectionWhileTheServiceIsNotBoundLogsOutToTheLoginScreen() throws Exception {
        // The binding never completes; Android refuses to unbind a connection that isn't bound.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackgroundService_.class));
        // unbindService then throws IllegalArgumentException, as Android does for a connection
        // that was never bound.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Crashes on any thread go into this list instead of the default handler, so the assertion
        // at the end reports them.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            ActivityController<MainActivity_> screen = Robolectric.buildActivity(MainActivity_.class).setup();
            // Called directly, so the test starts from a lost connection while the service was
            // never bound.
            screen.get().onConnectionLost();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals("CONNECTION_TIMED_OUT", shadowOf(app).getNextStartedActivity().getAction());
            // The monitor's notification, tapped: no order, so logged out again.
            screen.newIntent(new Intent("CONNECTION_TIMED_OUT"));
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals("CONNECTION_TIMED_OUT", shadowOf(app).getNextStartedActivity().getAction());
            // The pause gives a crash on a background thread time to reach the handler before the
            // old one is put back.
            Thread.sleep(300);
        } finally {
            // The previous handler is restored even if an assertion fails, so other tests see the
            // usual behaviour.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Comparing with an empty list makes a failure print the crashes that were caught.
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    private static RecyclerView list(MainActivity_ screen) {
        return screen.orderListFragment.getView().findViewById(R.id.orderRecyclerView);
    }

    /** A finger drags the row to the right edge and lets go; the row slides out. */
    private static void swipeRight(RecyclerView list, View row) {
        // Every event of the gesture shares this down time, as one touch sequence must.
        long down = SystemClock.uptimeMillis();
        // The gesture runs along the row's vertical middle.
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The finger moves in 20 px steps from x=30 to the list's width. Each step idles 10 ms so
        // the events carry later times, as a real drag does.
        for (int x = 30; x <= list.getWidth(); x += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at the right edge.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        // One second lets the slide-out animation finish and the row be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
