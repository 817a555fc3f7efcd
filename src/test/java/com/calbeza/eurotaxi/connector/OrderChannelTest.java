/*
 * Exercises the order channel between a dispatch server and the background service, under
 * Robolectric. Most tests use the in-process dispatch stub from the DriverOnDuty rule.
 * startService logs driver 101 on and adds a listener that copies the login, sack and IMEI-clear
 * callbacks into fields, then starts the service; each test then acts on the stub and polls with
 * waitFor. The timing tests instead bind a loopback UDP socket as a fake server and point a
 * BookingConnector at it with the channel helper. inBackground keeps blocking calls such as
 * bookOrder off the main thread while the test waits.
 */
package com.calbeza.eurotaxi.connector;

import static com.calbeza.eurotaxi.DriverOnDuty.overlayMessage;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.calbeza.eurotaxi.App;
import com.calbeza.eurotaxi.DriverOnDuty;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.OrderRepositoryFactory;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxiLimon.R;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import dispatchstub.Dispatch;
import dispatchstub.DispatchServer;

/**
 * The order channel between the dispatch server (in-process) and the background service.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderChannelTest {

    /**
     * Only used to build the JSON tree that updateOrder sends.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(false);
    private final App app = duty.app;
    private DispatchServer server;
    private OrderRepository repository;
    private NotificationManager notifications;
    /**
     * Set by the listener that startService adds; JUnit creates a new instance for each test, so
     * these start out false or null every time.
     */
    private boolean loggedIn;
    private String sacked;
    private String clearedImei;

    @Before
    public void setUp() throws Exception {
        server = duty.server;
        repository = OrderRepositoryFactory.getInstance(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Driver 101 logged on; the service started. */
    private BackgroundService_ startService() throws Exception {
        // The listener is added before the service starts, so the login that starting the service
        // brings about is caught by onLoggedIn.
        duty.logOn().connector.addListener(new ServerConnector.ServerConnectorListener() {
            @Override
            public void onLoggedIn(boolean needToStartService) {
                loggedIn = true;
            }

    @Override
            public void onSackDriver(String reason) {
                sacked = reason;
            }

            @Override
            public void onClearImei(String imei) {
                clearedImei = imei;
            }
        });
        BackgroundService_ driver = duty.startService();
        waitFor(() -> loggedIn);
        return driver;
    }

    @Test
    public void dispatchersOrderReachesTheDriverOnceAndIsWithdrawnWhenAnotherDriverBooksIt() throws Exception {
        // With the app marked as not in the foreground, a new order is expected to show as a
        // notification whose id is the order id cast to int.
        App.isForeground = false;
        BackgroundService_ driver = startService();
        Notification online = shadowOf(driver).getLastForegroundNotification();
        assertEquals(app.getString(R.string.service_status_online, app.getString(R.string.app_name)),
                online.extras.getString(Notification.EXTRA_TEXT));

        Dispatch.Order offer = server.dispatch.createOrder(order("Soborna 1", "Kelecka 5"));
        waitFor(() -> shadowOf(notifications).getNotification((int) offer.orderId) != null);
        Order stored = repository.findById(offer.orderId);
        // The same route is stored joined by a blank line, but shown in the notification joined by
        // a comma and a space.
        assertEquals("Soborna 1\n\nKelecka 5", stored.route);
        Notification alert = shadowOf(notifications).getNotification((int) offer.orderId);
        assertEquals(app.getString(R.string.new_order), alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Soborna 1, Kelecka 5", alert.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals("GO_TO_TIME_CHOOSING", tap.getAction());
        assertEquals(offer.orderId, tap.getLongExtra("orderId", 0));

        // Driver 102 books the offer, so it must be withdrawn from 101: the notification is
        // cancelled, the repository row is removed, and a late booking by 101 fails while the call
        // sign stays 102.
        server.dispatch.orderAction("102", offer.orderId, "book", null);
        waitFor(() -> shadowOf(notifications).getNotification((int) offer.orderId) == null);
        assertNull(repository.findById(offer.orderId));
        // stored still holds the order read before the withdrawal, so the booking is tried on an
        // order the server has already given away.
        assertEquals(BookingResult.UNSUCCESSFULL_BOOKING, inBackground(() -> driver.bookOrder(stored, 5)));
        assertEquals("102", server.dispatch.order(offer.orderId).callSign);
    }

    @Test
    public void updateAndCancellationOfTheCurrentOrderReachTheDriver() throws Exception {
        BackgroundService_ driver = startService();
        Dispatch.Order offer = server.dispatch.createOrder(order("Pirogova 3", "Zamostyanska 9"));
        waitFor(() -> repository.findById(offer.orderId) != null);
        Order current = repository.findById(offer.orderId);

        // While the stub is marked unavailable the booking comes back ACTION_UNAVAILABLE; after
        // clearing the mark, the same call on the same order succeeds.
        server.dispatch.setUnavailable("Busy");
        assertEquals(BookingResult.ACTION_UNAVAILABLE, inBackground(() -> driver.bookOrder(current, 7)));
        server.dispatch.setUnavailable(null);
        assertEquals(BookingResult.SUCCESSFULL_BOOKING, inBackground(() -> driver.bookOrder(current, 7)));
        waitFor(() -> app.getString(R.string.successful_booking).equals(overlayMessage()));
        Dispatch.Order booked = server.dispatch.order(offer.orderId);
        assertEquals("101", booked.callSign);
        // Booking with 7 minutes puts the arrival 7 × 60000 = 420000 ms after the booking time.
        assertEquals(7 * 60000L, booked.arrivalTime.getTime() - booked.bookingTime.getTime());
        // Makes this the driver's current order, so the update and cancellation below are told as
        // changes to the current order.
        driver.setOrder(current);

        server.dispatch.updateOrder(offer.orderId, mapper.readTree("{\"comment\":\"Gate 2\"}"));
        waitFor(() -> app.getString(R.string.current_order_was_updated).equals(overlayMessage()));
        // The update is applied to the very object held here, not only to a copy in the
        // repository.
        assertEquals("Gate 2", current.comment);

        server.dispatch.cancelOrder(offer.orderId);
        waitFor(() -> app.getString(R.string.current_order_was_cancelled).equals(overlayMessage()));
        assertEquals(app.getString(R.string.order_cancellation),
                shadowOf(notifications).getNotification((int) offer.orderId).extras.getString(Notification.EXTRA_TITLE));

        // The cancellation's popup replaced the update's, which closes itself after 4 s: it stays,
        // and refits when the screen turns.
        Thread.sleep(4500);
        // After the real 4.5 s sleep, running the main looper lets the update popup's 4 s close
        // fire; the text must still be the cancellation's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.current_order_was_cancelled), overlayMessage());
        // A 1920 × 1080 display plus a configuration-change broadcast makes the popup lay itself
        // out again: 1920 − 2 × 96 = 1728 px wide.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setWidth(1920);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(1080);
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        View popup = null;
        // The last window that holds a messageTextView is taken to be the popup.
        for (View window : DriverOnDuty.windows()) {
            popup = window.findViewById(R.id.messageTextView) != null ? window : popup;
        }
        assertEquals(1920 - 2 * 96, ((WindowManager.LayoutParams) popup.getLayoutParams()).width);
    }

    @Test
    public void keepAlivesFlowBothWaysAndServerMessagesRefreshTheMonitorAndReachTheSession() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5163);
        here.setLongitude(13.4049);
        // The last known GPS fix is what the keep-alive answer is expected to report as the
        // driver's position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        final List<Long> updates = java.util.Collections.synchronizedList(new ArrayList<>());
        // The monitor is replaced so that each refresh is recorded; login alone must already add
        // at least one.
        BookingConnector.getInstance(app).connectionMonitor = new ConnectionMonitor() {
            @Override
            public void setLastUpdateTime(long time) {
                updates.add(time);
            }
        };
        startService();
        int afterLogin = updates.size();
        assertTrue(afterLogin > 0);

        // The server's keep-alive makes the app answer with its position, and both that keep-alive
        // and the answer to the app's own keep-alive refresh the monitor: two more entries.
        server.channel.keepAlive();
        waitFor(() -> server.dispatch.driver("101").latitude != null && server.dispatch.driver("101").longitude != null);
        assertEquals(52.5163, server.dispatch.driver("101").latitude, 1e-9);
        assertEquals(13.4049, server.dispatch.driver("101").longitude, 1e-9);
        // The server's keep-alive and the answer to the app's.
        waitFor(() -> updates.size() >= afterLogin + 2);

        // Clearing the device and firing the driver must each reach the listener from
        // startService, with the IMEI and the reason.
        server.dispatch.clearDevice("101");
        waitFor(() -> clearedImei != null);
        assertEquals("4242", clearedImei);
        server.dispatch.fire("101", "Dismissed");
        waitFor(() -> sacked != null);
        assertEquals("Dismissed", sacked);
    }

    /**
     * A server that never answers: the booking is sent again after 200, 400 and 800 ms, then the
     * last wait is cut to the 2000 ms total, and the result is LOST_CONNECTION.
     */
    @Test
    public void aBookingTheServerNeverAnswersIsSentAgainAndThenLost() throws Exception {
        // Port 0 lets the system pick a free loopback port; this socket only listens and never
        // answers.
        DatagramSocket silent = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        final List<JSONObject> datagrams = new ArrayList<>();
        Thread listener = new Thread(() -> {
            // 65507 bytes is the largest UDP payload over IPv4, so no datagram is cut short.
            byte[] buffer = new byte[65507];
            while (!silent.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    silent.receive(packet);
                    synchronized (datagrams) {
                        datagrams.add(new JSONObject(new String(buffer, 0, packet.getLength(), "UTF-8")));
                    }
                } catch (Exception e) {
                    // receive throws once the socket is closed at the end of the test, which ends
                    // the thread.
                    return;
                }
            }
        });
        listener.start();
        BookingConnector channel = channel(silent, 200, 2, 2000);
        // The first datagram shows the channel is talking to this socket before the booking is
        // timed.
        waitFor(() -> {
            synchronized (datagrams) {
                return !datagrams.isEmpty();
            }
        });

        long start = System.nanoTime();
        // The sends come at 0, 200, 600 and 1400 ms; the next wait would be 1600 ms, but it is cut
        // to the 600 ms left of 2000, so four bookings go out before LOST_CONNECTION.
        assertEquals(BookingResult.LOST_CONNECTION, inBackground(() -> channel.book(7, 5)));
        long elapsed = (System.nanoTime() - start) / 1000000;
        // The last one sent may still be on its way to the listener.
        List<JSONObject> bookings = new ArrayList<>();
        waitFor(() -> {
            bookings.clear();
            synchronized (datagrams) {
                for (JSONObject datagram : datagrams) {
                    if ("book".equals(datagram.getString("type"))) {
                        bookings.add(datagram);
                    }
                }
            }
            return bookings.size() >= 4;
        });
        silent.close();

        // 5000 ms leaves room for slow threads; under 2000 would mean the channel gave up before
        // its total wait.
        assertTrue(String.valueOf(elapsed), elapsed >= 2000 && elapsed < 5000);
        assertEquals(4, bookings.size());
        for (JSONObject booking : bookings) {
            // Every resend carries the first send's id, not a new one.
            assertEquals(bookings.get(0).getLong("id"), booking.getLong("id"));
            assertEquals(7, booking.getLong("orderId"));
            assertEquals(5, booking.getInt("minutes"));
        }
    }

    /**
     * A server that removes order 7 while the driver books it and never answers bookings: the
     * removal is shown; the unanswered booking of order 8 is told when the channel logs in again,
     * and order 8 is asked for.
     */
    @Test
    public void aRemovalWhileBookingAndAnUnansweredBookingAreToldToTheDriver() throws Exception {
        DatagramSocket fake = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        final List<JSONObject> asked = new ArrayList<>();
        new Thread(() -> {
            byte[] buffer = new byte[65507];
            while (!fake.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    fake.receive(packet);
                    JSONObject datagram = new JSONObject(new String(buffer, 0, packet.getLength(), "UTF-8"));
                    // By default a datagram is acknowledged by echoing its id under "ack".
                    JSONObject reply = new JSONObject().put("ack", datagram.optLong("id"));
                    // A booking of order 7 is answered with a removeOrder message instead of an
                    // acknowledgement.
                    if ("book".equals(datagram.optString("type")) && datagram.getLong("orderId") == 7) {
                        reply = new JSONObject("{\"id\":1,\"type\":\"removeOrder\",\"message\":{\"orderId\":7}}");
                    } else if ("orders".equals(datagram.optString("type"))) {
                        reply.put("message", new JSONArray());
                        synchronized (asked) {
                            asked.add(datagram);
                        }
                    } else if (!"login".equals(datagram.optString("type"))) {
                        // Anything other than login, orders and the booking of order 7 gets no
                        // reply, so the booking of order 8 is never answered.
                        continue;
                    }
                    byte[] data = reply.toString().getBytes("UTF-8");
                    fake.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
        // A first wait of 300 ms, a multiplier of 1 and a total of 600 ms give two sends of each
        // message before it counts as lost.
        BookingConnector channel = channel(fake, 300, 1, 600);

        FutureTask<BookingResult> booking = new FutureTask<>(() -> channel.book(7, 5));
        new Thread(booking).start();
        waitFor(() -> app.getString(R.string.remove_order_message).equals(overlayMessage()));
        // Only the removal popup is checked; the result of booking order 7 is not.
        waitFor(booking::isDone);
        assertEquals(BookingResult.LOST_CONNECTION, inBackground(() -> channel.book(8, 5)));
        // Stopping and starting makes the channel log in again, and on the new login the booking
        // of order 8 left open is told to the driver and its order is asked for with from and to
        // both 8.
        channel.stop();
        channel.start();
        waitFor(() -> app.getString(R.string.you_have_unfinished_booking).equals(overlayMessage()));
        // The unfinished booking's order is asked for (a catch-up of the orders heard may come too).
        waitFor(() -> {
            synchronized (asked) {
                for (JSONObject request : asked) {
                    if (request.optLong("from") == 8 && request.optLong("to") == 8) {
                        return true;
                    }
                }
                return false;
            }
        });
        fake.close();
    }

    /**
     * Driver 101's order channel started against the socket: an answer is waited for min ms
     * at first, multiplier times longer each next time, max ms in all.
     */
    private BookingConnector channel(DatagramSocket socket, int min, double multiplier, int max) {
        // The connector finds the socket's port through this property.
        System.setProperty(ServerConnector.UDP_PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
        BookingConnector channel = BookingConnector.getInstance(app);
        // With the rattling coefficient at 0 each wait is exactly min times a power of multiplier,
        // so the tests can rely on the timings.
        channel.settings = new RemoteConfig() {
            @Override
            public int getUdpMinMessageWaitingTimeMs() {
                return min;
            }

            @Override
            public double getUdpWaitingMultiplier() {
                return multiplier;
            }

            @Override
            public double getUdpWaitingRattlingCoefficient() {
                return 0;
            }

            @Override
            public int getUdpMaxMessageTotalWaitingTimeMs() {
                return max;
            }
        };
        // Login and session token are set by hand, in place of a real logon, so that start can log
        // in as 101.
        channel.login = "101";
        channel.sessionToken = "token";
        channel.start();
        return channel;
    }

    /**
     * Builds a dispatch order from the route stops, at a fixed cost of 95.
     */
    private static Dispatch.Order order(String... route) {
        Dispatch.Order order = new Dispatch.Order();
        order.route = route;
        order.cost = new BigDecimal(95);
        return order;
    }

    /** Runs the work on another thread, running the main looper until it ends. */
    private static <T> T inBackground(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        waitFor(task::isDone);
        // If the work threw, get throws an ExecutionException wrapping it, which fails the test.
        return task.get();
    }
}
