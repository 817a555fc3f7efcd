/*
 * Runs a request-and-acknowledge protocol over one UDP socket. start opens the socket and a daemon
 * receiver thread; that thread sends login through the background executor, then loops on receive,
 * handing each ack to the sender waiting under its id in waiting, and each server message to
 * received, which acks it, drops repeats and dispatches it to the listeners, the order store or
 * ServerConnector. Senders go through request, which resends until answered or out of time;
 * sendOrderWithData reads the answer, and book, loadOrder and updateOrderRange build on it. The
 * pending booking lives in SharedPreferences, so it survives a process restart.
 */
package com.calbeza.eurotaxi.connector;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The app's push channel to the dispatch server: it receives new, updated and removed orders and
 * keep-alives, passes them to the listeners, and books orders. BookingConnector is the app's single
 * instance; it fills the fields below and moves the methods onto their threads (notify and on
 * methods to the UI thread, load/remove/update/reload to the background executor; the send,
 * create, update and delete methods must be called from a background thread).
 *
 * <p>The channel is JSON datagrams on UDP to the server's host (as ServerConnector resolves it)
 * and UDP port (the system property ServerConnector.UDP_PORT_PROPERTY, else the login screen's).
 * The app's messages are {id, type, login, sessionToken, ...}: login, keepAlive, book, orders
 * {from, to} (the orders on offer with ids from..to); the server answers each with {ack: id}, plus
 * {status, code, message} when it refuses, and the orders as message. The server's messages
 * are {id, type, message}: newOrder, updateOrder, removeOrder, sackDriver, clearImei, keepAlive;
 * the app acks each with {ack: id} and passes an id on only once, so the server's retries are not
 * seen twice.
 *
 * <p>A booking is remembered until the server answers it. One still unanswered when the channel
 * logs in again is unfinished: the driver is told, and its order is loaded again.
 */
public class ConnectionManager {

    static final String TAG = ConnectionManager.class.getCanonicalName();

    /**
     * The server's usual UDP port, until the login screen names one (setUdpPort).
     */
    static final int UDP_PORT = 41337;

    /**
     * Every datagram is encoded to and decoded from bytes with this charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Nothing in this class assigns these fields; appContext is read by preferences, so it must be
     * set before start, setUdpPort, reset, book or a login.
     */
    AppState appState;
    String unfinishedBookingText;
    String successfulBookingText;
    String removeOrderText;
    ServerConnector bookingServiceFactory;
    ConnectionMonitor connectionMonitor;
    RemoteConfig settings;
    NotificationHelper notificationHelper;
    OrderRepository orderRepository;
    Context appContext;

    /**
     * The driver's call sign on the channel.
     */
    public String login;
    /**
     * The session token the channel authenticates with.
     */
    public String sessionToken;

    /**
     * Ordered by addListener; every notification loops over a copy, so a listener may add or
     * remove listeners inside its callback.
     */
    private final ArrayList<ConnectionListener> listeners = new ArrayList<>();

    /**
     * Turns message JSON into the message classes in read; a message Jackson cannot map makes read
     * log and return null.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Source of the jitter request adds to each retry wait.
     */
    private final Random random = new Random();
    /**
     * Starts at the time of creation in ms; request takes incrementAndGet, so ids rise by one per
     * message and do not repeat within a run.
     */
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());
    /**
     * The senders waiting for the answer to their message, by the message's id.
     */
    private final Map<Long, BlockingQueue<JSONObject>> waiting = new ConcurrentHashMap<>();
    /**
     * The ids of the server's latest messages, to drop the repeated ones.
     */
    private final Map<Long, Boolean> received = new LinkedHashMap<Long, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Boolean> eldest) {
            // Insertion order is kept and the eldest id is evicted once 501 are held, so a repeat
            // arriving after 500 newer ids is passed on a second time.
            return size() > 500;
        }
    };
    /**
     * Null while closed; start refuses a second open while it is set, and request copies it once
     * so a concurrent stop does not change the socket in mid-send.
     */
    private volatile DatagramSocket socket;
    /**
     * Set by the receiver thread as it begins and cleared by stop; it stays null if host and port
     * make no address, and request then sends nothing.
     */
    private volatile SocketAddress server;
    /**
     * The highest id of the new orders heard; 0 before the first.
     */
    private volatile long lastOrderId;

    /**
     * What arrives over the channel. The String callbacks have empty defaults, as few listeners
     * need them.
     */
    public interface ConnectionListener {
        /**
         * Called for each first-seen newOrder and for each order a range request returns.
         */
        void onNewOrder(NewOrderMessage message);

        /**
         * Called both for the server's removeOrder and when this side removes an order, through
         * removeOrder or a load that finds the order gone.
         */
        void onOrderRemoved(RemoveOrderMessage message);

        /**
         * Called on the UI thread through passOn, only when the message maps to
         * ReceiveKeepAliveMessage.
         */
        void onKeepAlive(ReceiveKeepAliveMessage message);

        /**
         * Hears the server's message of a 401 refusal to any request.
         */
        default void onAuthError(String message) {
        }

        /**
         * Called before the order store is reloaded, so a listener still sees the stored order as
         * it was.
         */
        void onOrderUpdated(UpdateOrderMessage message);

        /**
         * Hears the message of any other refusal.
         */
        default void onStatusMessage(String message) {
        }

        /**
         * Gets the whole datagram of a message type this class does not handle, on the UI thread.
         */
        void onRawMessage(JSONObject message);

        /**
         * Given the exception's text when the socket fails or is closed by stop, or when start
         * cannot open one.
         */
        default void onClosed(String reason) {
        }
    }

    /**
     * Screens hear a message after the service and the pages: the main screen's handling of a
     * cancellation clears the service's order, which the others must see first.
     */
    public void addListener(ConnectionListener listener) {
        // Duplicate listeners are ignored.
        if (!listeners.contains(listener))
            listeners.add(listener instanceof Activity ? listeners.size() : 0, listener);
    }

    public void removeListener(ConnectionListener listener) {
        // Removing an absent listener does nothing.
        listeners.remove(listener);
    }

    /**
     * The UDP port the login screen names for the server; it is remembered, so a session restored
     * after the process restarts finds the server again.
     */
    public void setUdpPort(int udpPort) {
        // apply writes in the background, but the value reads back at once; it takes effect at the
        // next start, and a set UDP_PORT_PROPERTY system property still wins.
        preferences().edit().putInt("udpPort", udpPort).apply();
    }

    private SharedPreferences preferences() {
        // One private preference file holds udpPort and the pending booking under booking.
        return appContext.getSharedPreferences("ConnectionManager", Context.MODE_PRIVATE);
    }

    /**
     * Opens the channel and logs in on it with login and sessionToken (the stored ones when not
     * set); the server's answer is ServerConnector.notifyLoggedIn. Does nothing while the channel
     * is open. Returns at once: the channel works on its own threads.
     */
    public synchronized void start() {
        // Holding the lock, this check and the assignment below make two racing starts open one
        // socket.
        if (socket != null) {
            return;
        }
        if (login == null) {
            // Stored login and token fill only what is unset, so values assigned to the fields
            // beforehand are kept.
            login = appState.login().get();
        }
        if (sessionToken == null) {
            sessionToken = appState.sessionToken().get();
        }
        // Called before host is read; the receiver thread keeps this host and port for the whole
        // life of the socket.
        bookingServiceFactory.connect();
        final String host = bookingServiceFactory.host;
        // Port order: the system property, then the port stored by setUdpPort, then UDP_PORT.
        final int port = Integer.getInteger(ServerConnector.UDP_PORT_PROPERTY, preferences().getInt("udpPort", UDP_PORT));
        final DatagramSocket channel;
        try {
            channel = new DatagramSocket();
        } catch (SocketException e) {
            // A socket that cannot be opened leaves the channel closed and reaches listeners as
            // onClosed.
            notifyConnectionError(String.valueOf(e));
            return;
        }
        // Set before the thread starts, so stop can close the socket at once.
        socket = channel;
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(channel, host, port);
            }
        }, "order-channel");
        // A daemon thread does not keep the process's JVM alive.
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Closes the channel; the listeners hear onClosed.
     */
    public synchronized void stop() {
        DatagramSocket channel = socket;
        // Cleared before closing, so the receive loop, failing on the closed socket, sees it is no
        // longer current and leaves socket alone even if start already opened a new one.
        socket = null;
        server = null;
        if (channel != null) {
            // Closing makes the blocked receive throw, which ends the receiver thread and calls
            // notifyConnectionError.
            channel.close();
        }
    }

    /**
     * Forgets the session of the logged-out driver, with its booking and the orders heard.
     */
    public void reset() {
        // The socket is left open; stop closes it. lastOrderId back at 0 means the next login asks
        // for no missed range.
        login = null;
        sessionToken = null;
        lastOrderId = 0;
        // udpPort is kept.
        preferences().edit().remove("booking").apply();
    }

    /**
     * Books an order for arrival in the given minutes (0 for a preorder). Blocks until the server
     * answers or gives up, so it runs on a background thread.
     */
    public BookingResult book(long orderId, int minutes) throws Exception {
        // Example: order 42 for 5 minutes sends {orderId: 42, minutes: 5} plus the fields request
        // adds.
        JSONObject booking = new JSONObject().put("orderId", orderId).put("minutes", minutes);
        JSONObject unfinished = unfinishedBooking();
        // Saved before sending, so if no answer comes or the process dies the next login finds it
        // unfinished; this also replaces an earlier unfinished booking of another order.
        preferences().edit().putString("booking", booking.toString()).apply();
        // unfinished was read before the save, so it is the previous booking; the same order again
        // goes through updateBooking.
        if (unfinished != null && unfinished.getLong("orderId") == orderId) {
            updateBooking(booking);
        } else {
            sendBooking(booking);
        }
        // sendOrderWithData put the server's reply here; none means no ack in time or no open
        // channel.
        JSONObject answer = booking.optJSONObject("answer");
        if (answer == null) {
            // The booking stays saved and is followed up on the next login.
            return BookingResult.LOST_CONNECTION;
        }
        // Any answer, refusal or not, ends the booking.
        forgetBooking(orderId);
        if (!answer.has("status")) {
            notifyOrderDone(successfulBookingText);
            return BookingResult.SUCCESSFULL_BOOKING;
        }
        // A refusal with this code; any other refusal, including 401, is UNSUCCESSFULL_BOOKING.
        if ("ActionTemporaryUnavailable".equals(answer.optString("code"))) {
            return BookingResult.ACTION_UNAVAILABLE;
        }
        return BookingResult.UNSUCCESSFULL_BOOKING;
    }

    /**
     * The booking sent and not answered yet, or null.
     */
    private JSONObject unfinishedBooking() throws JSONException {
        String booking = preferences().getString("booking", null);
        // A stored string that is not JSON throws JSONException here.
        return booking == null ? null : new JSONObject(booking);
    }

    /**
     * Forgets the booking if it is of this order; returns whether it was.
     */
    private boolean forgetBooking(long orderId) throws JSONException {
        JSONObject booking = unfinishedBooking();
        // Another order's booking is left in place.
        if (booking == null || booking.getLong("orderId") != orderId) {
            return false;
        }
        preferences().edit().remove("booking").apply();
        return true;
    }

    private void receive(DatagramSocket channel, String host, int port) {
        try {
            // Name lookup happens here, on the receiver thread; a null host or a port out of range
            // throws and is only logged, leaving server null.
            server = new InetSocketAddress(host, port);
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "No server to open the order channel to", e);
        }
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // login goes to the background executor because request blocks for the ack, which
                // only this thread, once in its loop, can deliver.
                sendOrder("login");
            }
        });
        // One buffer serves every packet; each is read only up to getLength.
        byte[] buffer = new byte[65507];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                channel.receive(packet);
            } catch (IOException e) {
                synchronized (this) {
                    // Cleared only if still current, so a socket opened by a later start is not
                    // lost.
                    if (socket == channel) {
                        socket = null;
                    }
                }
                channel.close();
                // String.valueOf turns a null exception message into the text null.
                notifyConnectionError(String.valueOf(e.getMessage()));
                return;
            }
            // Every datagram counts, acks and unreadable ones included.
            connectionMonitor.setLastUpdateTime(System.currentTimeMillis());
            try {
                received(channel, new JSONObject(new String(packet.getData(), 0, packet.getLength(), UTF_8)),
                        packet.getSocketAddress());
            } catch (JSONException | IOException e) {
                // A bad datagram is logged and skipped; the loop goes on.
                Logger.error(TAG, "Unreadable message from the server", e);
            }
        }
    }

    /**
     * An answer goes to its waiting sender; a message of the server is acked and, the first time
     * its id comes, passed on.
     */
    private void received(DatagramSocket channel, JSONObject datagram, SocketAddress from) throws JSONException, IOException {
        // Acks carry no id of their own and are never acked back.
        if (datagram.has("ack")) {
            BlockingQueue<JSONObject> sender = waiting.get(datagram.getLong("ack"));
            if (sender != null) {
                // offer on the one-slot queue drops a second ack of the same id.
                sender.offer(datagram);
            }
            return;
        }
        long id = datagram.getLong("id");
        byte[] ack = new JSONObject().put("ack", id).toString().getBytes(UTF_8);
        // Acked before the duplicate check, so a retry of an already handled message is still
        // acked and the server stops resending.
        channel.send(new DatagramPacket(ack, ack.length, from));
        // put returns the previous value, which is non-null only for an id already seen.
        if (received.put(id, true) != null) {
            return;
        }
        String type = datagram.optString("type");
        JSONObject message = datagram.optJSONObject("message");
        if ("newOrder".equals(type)) {
            // Example: newOrder ids 17 then 12 leave lastOrderId at 17.
            lastOrderId = Math.max(lastOrderId, message.optLong("orderId"));
            onOrderCreated(message);
        } else if ("updateOrder".equals(type)) {
            onOrderUpdated(message);
        } else if ("removeOrder".equals(type)) {
            // The order the driver is booking: the booking cannot succeed any more.
            if (forgetBooking(message.getLong("orderId"))) {
                notifyOrderRemoved(removeOrderText);
            }
            // Listeners hear the removal whether or not a booking was pending; the popup, if any,
            // comes first.
            onOrderDeleted(message.getLong("orderId"));
        } else if ("sackDriver".equals(type)) {
            // sackDriver and clearImei go to ServerConnector, not to the listeners.
            bookingServiceFactory.notifySackDriver(message.optString("message"));
        } else if ("clearImei".equals(type)) {
            bookingServiceFactory.notifyClearImei(message.optString("imei"));
        } else {
            passOn(datagram);
        }
    }

    /**
     * Another message of the server, on the UI thread: a keep-alive, or one the channel does not
     * know (raw).
     */
    private void passOn(final JSONObject datagram) {
        // The empty id and 0 delay queue the task on the UI thread with no name and no wait.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if ("keepAlive".equals(datagram.optString("type"))) {
                    ReceiveKeepAliveMessage message = read(datagram.optJSONObject("message"), ReceiveKeepAliveMessage.class);
                    if (message == null) {
                        // An unreadable keep-alive reaches no listener.
                        return;
                    }
                    for (ConnectionListener listener : new ArrayList<>(listeners)) {
                        listener.onKeepAlive(message);
                    }
                } else {
                    for (ConnectionListener listener : new ArrayList<>(listeners)) {
                        listener.onRawMessage(datagram);
                    }
                }
            }
        }, 0);
    }

    /**
     * Sends a message and waits for the server's answer, sending it again after each wait: the
     * first wait is UDP_MIN_MESSAGE_WAITING_TIME_MS, each next one UDP_WAITING_MULTIPLIER times
     * the one before, each moved at random by up to UDP_WAITING_RATTLING_COEFFICIENT of itself,
     * until UDP_MAX_MESSAGE_TOTAL_WAITING_TIME_MS have passed. Returns the answer, or null when
     * none came or the channel is not open.
     */
    private JSONObject request(String type, JSONObject message) throws JSONException {
        // Socket and address are read once into locals; a stop during the wait makes the next send
        // throw an IOException, which is logged.
        DatagramSocket channel = socket;
        SocketAddress to = server;
        if (channel == null || to == null) {
            return null;
        }
        long id = nextId.incrementAndGet();
        // These fields are added to the caller's object, so it carries id, type, login and
        // sessionToken afterwards.
        message.put("id", id).put("type", type).put("login", login).put("sessionToken", sessionToken);
        byte[] data = message.toString().getBytes(UTF_8);
        // Registered before the first send, so an ack that comes at once is not missed.
        BlockingQueue<JSONObject> answer = new ArrayBlockingQueue<>(1);
        waiting.put(id, answer);
        try {
            long total = settings.getUdpMaxMessageTotalWaitingTimeMs();
            double wait = settings.getUdpMinMessageWaitingTimeMs();
            double rattling = settings.getUdpWaitingRattlingCoefficient();
            long start = System.nanoTime();
            // elapsed is measured with nanoTime from the first send, so wall-clock changes do not
            // shorten or stretch the total.
            for (long elapsed = 0; elapsed < total; elapsed = (System.nanoTime() - start) / 1000000) {
                channel.send(new DatagramPacket(data, data.length, to));
                // Worked example with total 3000, first wait 500, multiplier 2 and rattling 0.2:
                // waits of about 400 to 600, then 800 to 1200, then whatever is left of the 3000
                // ms, the message being sent before each.
                long pause = Math.min((long) (wait * (1 + rattling * (2 * random.nextDouble() - 1))), total - elapsed);
                // At least 1 ms, as a zero or negative pause would return at once.
                JSONObject reply = answer.poll(Math.max(pause, 1), TimeUnit.MILLISECONDS);
                if (reply != null) {
                    return reply;
                }
                wait *= settings.getUdpWaitingMultiplier();
            }
            Logger.warn(TAG, "No answer to " + type + " in " + total + " ms");
            return null;
        } catch (IOException | InterruptedException e) {
            Logger.error(TAG, "Sending " + type + " failed", e);
            return null;
        } finally {
            // Removed on every path, so a late ack finds no sender in received and is dropped.
            waiting.remove(id);
        }
    }

    /**
     * The server refused a message for another reason than a missing session.
     */
    protected void notifyOrderFailed(String message) {
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onStatusMessage(message);
        }
    }

    /**
     * The server removed the order the driver was booking: the message is shown over the screen
     * until closed.
     */
    protected void notifyOrderRemoved(String message) {
        // Not sent through the listeners; NotificationHelper shows it directly.
        notificationHelper.showPopupMessage(message, false);
    }

    /**
     * The server confirmed a booking: the message is shown over the screen for a while.
     */
    protected void notifyOrderDone(String message) {
        notificationHelper.showPopupMessage(message, true);
    }

    /**
     * The server refused a message: no such session (status 401).
     */
    protected void notifyOrderError(String message) {
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onAuthError(message);
        }
    }

    /**
     * A booking was left unanswered when the channel last closed: the message is shown over the
     * screen until closed.
     */
    protected void notifyUnfinishedBooking(String message) {
        notificationHelper.showPopupMessage(message, false);
    }

    /**
     * The channel closed (stopped, or its socket failed).
     */
    void notifyConnectionError(String message) {
        // Called from start when no socket opens and from the receive loop when it ends.
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onClosed(message);
        }
    }

    protected void onOrderDeleted(long orderId) {
        // Server removals and local ones both arrive as this bare message with only orderId set.
        RemoveOrderMessage message = new RemoveOrderMessage();
        message.orderId = orderId;
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onOrderRemoved(message);
        }
    }

    /**
     * An order loaded from the server (null: no longer on offer to the driver). One on offer is
     * stored; one that is not is removed. A booking of it is over either way.
     */
    protected void onOrderLoaded(JSONObject status, long orderId) {
        try {
            forgetBooking(orderId);
        } catch (JSONException e) {
            Logger.error(TAG, "Unreadable booking", e);
        }
        // read may still return null for an answer that does not map, and the order is then
        // removed as well.
        NewOrderMessage message = status == null ? null : read(status, NewOrderMessage.class);
        if (message == null) {
            removeOrder(orderId);
            return;
        }
        // Order.fromMessage builds the stored order; the change goes to the store, not to the
        // listeners.
        orderRepository.store(Order.fromMessage(message, appContext));
    }

    protected void onOrderCreated(JSONObject status) {
        // An unreadable order is logged by read and dropped.
        NewOrderMessage message = read(status, NewOrderMessage.class);
        if (message == null) {
            return;
        }
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onNewOrder(message);
        }
    }

    protected void onOrderUpdated(JSONObject status) {
        UpdateOrderMessage message = read(status, UpdateOrderMessage.class);
        if (message == null) {
            return;
        }
        for (ConnectionListener listener : new ArrayList<>(listeners)) {
            listener.onOrderUpdated(message);
        }
        // An order on offer is loaded anew, so the store and what shows it take the change.
        if (orderRepository.findById(message.orderId) != null) {
            // Runs only for orders the store holds; the answer replaces or removes the stored one
            // in onOrderLoaded.
            loadOrder(message.orderId);
        }
    }

    /**
     * The message as the given class, or null (logged) when it does not fit.
     */
    private <T> T read(JSONObject json, Class<T> type) {
        try {
            // A null json becomes the text null, which Jackson reads as a null value.
            return mapper.readValue(String.valueOf(json), type);
        } catch (IOException e) {
            Logger.error(TAG, "Unreadable " + type.getSimpleName() + ": " + json, e);
            return null;
        }
    }

    /**
     * Loads the order's state from the server (onOrderLoaded).
     */
    void loadOrder(long id) {
        try {
            // orderId says which order to update; from and to ask for just that id, so the
            // answer's first order is it.
            updateOrderWithData("orders", new JSONObject().put("orderId", id).put("from", id).put("to", id));
        } catch (JSONException e) {
            Logger.error(TAG, "Loading order " + id + " failed", e);
        }
    }

    /**
     * The order is no longer on offer to the driver, as if the server had removed it.
     */
    void removeOrder(long id) {
        // Nothing is sent; listeners hear it as onOrderRemoved.
        onOrderDeleted(id);
    }

    /**
     * Asks the server for the orders on offer with ids start..end; each is passed on as new.
     */
    void updateOrderRange(long start, long end) {
        try {
            // Example: with lastOrderId 120 the login asks for 121 up to Long.MAX_VALUE, every
            // order since.
            createOrderWithData("orders", new JSONObject().put("from", start).put("to", end));
        } catch (JSONException e) {
            Logger.error(TAG, "Loading orders " + start + ".." + end + " failed", e);
        }
    }

    /**
     * Loads again an order the app knew, whose state may have changed while it was not heard.
     */
    void reloadOrder(long id) {
        // Used at login for the order of an unfinished booking.
        loadOrder(id);
    }

    /**
     * Sends a message of this type with no data (login).
     */
    void sendOrder(String type) {
        try {
            // A JSONException is logged; a missing answer is not reported here.
            sendOrderWithData(type, new JSONObject());
        } catch (JSONException e) {
            Logger.error(TAG, "Sending " + type + " failed", e);
        }
    }

    /**
     * Sends a message of this type with the status's fields and waits for the answer, which is
     * put into status as "answer" (none when the server gave no answer in time). A refusal is
     * told to the listeners; the answer to login is ServerConnector.notifyLoggedIn.
     */
    protected void sendOrderWithData(String type, JSONObject status) throws JSONException {
        // A null answer leaves status without answer, which book reads as a lost connection.
        JSONObject answer = request(type, status);
        if (answer == null) {
            return;
        }
        // Stored before checking, so callers see refusals as well as successes.
        status.put("answer", answer);
        // optInt gives 0 when there is no status, so only an explicit 401 counts as an auth error.
        if (answer.optInt("status") == 401) {
            notifyOrderError(answer.optString("message"));
        } else if (answer.has("status")) {
            notifyOrderFailed(answer.optString("message"));
        } else if ("login".equals(type)) {
            // Only a successful login reaches here; the follow-up requests below run on the same
            // thread and each blocks until answered or timed out.
            bookingServiceFactory.notifyLoggedIn();
            JSONObject unfinished = unfinishedBooking();
            if (unfinished != null) {
                notifyUnfinishedBooking(unfinishedBookingText);
                // The reload's answer ends the booking in onOrderLoaded, whatever the order's
                // state.
                reloadOrder(unfinished.getLong("orderId"));
            }
            // Logged in again: the new orders sent while the channel was not heard.
            if (lastOrderId > 0) {
                // Example: after newOrder 120 was the highest heard, the range asked for is 121 to
                // Long.MAX_VALUE.
                updateOrderRange(lastOrderId + 1, Long.MAX_VALUE);
            }
        }
    }

    /**
     * The orders of an answer that is no refusal, or null.
     */
    private static JSONArray answeredOrders(JSONObject status) {
        JSONObject answer = status.optJSONObject("answer");
        // Null when no answer came or it was a refusal; an answer without message also gives null.
        return answer == null || answer.has("status") ? null : answer.optJSONArray("message");
    }

    /**
     * Sends a message asking for the order status's orderId (see sendOrderWithData); its answer
     * updates the order (onOrderLoaded).
     */
    protected void updateOrderWithData(String type, JSONObject status) throws JSONException {
        sendOrderWithData(type, status);
        JSONArray orders = answeredOrders(status);
        if (orders != null) {
            // optJSONObject(0) is null for an empty array, which onOrderLoaded treats as the order
            // gone.
            onOrderLoaded(orders.optJSONObject(0), status.getLong("orderId"));
        }
    }

    /**
     * Sends a message asking for orders; each answered order is passed on as the server's
     * newOrder is.
     */
    protected void createOrderWithData(String type, JSONObject status) throws JSONException {
        sendOrderWithData(type, status);
        JSONArray orders = answeredOrders(status);
        for (int i = 0; orders != null && i < orders.length(); i++) {
            // Each order is handled like a server newOrder, except that lastOrderId is not raised
            // and nothing is acked.
            onOrderCreated(orders.getJSONObject(i));
        }
    }

    /**
     * Sends a message about the order status's orderId; once the server took it, the order is
     * gone for the driver, as when the server sends removeOrder. No message of the channel needs it
     * yet.
     */
    protected void deleteOrderWithData(String type, JSONObject status) throws JSONException {
        sendOrderWithData(type, status);
        JSONObject answer = status.optJSONObject("answer");
        // Only an answer that is not a refusal removes the order.
        if (answer != null && !answer.has("status")) {
            removeOrder(status.getLong("orderId"));
        }
    }

    /**
     * Sends a booking {orderId, minutes}; the answer is put into status (see sendOrderWithData).
     */
    protected void sendBooking(JSONObject status) throws JSONException {
        // status holds orderId and minutes from book; request adds id, type, login and
        // sessionToken.
        sendOrderWithData("book", status);
    }

    /**
     * Sends again a booking of the order whose booking was not answered, with its new minutes.
     */
    protected void updateBooking(JSONObject status) throws JSONException {
        // Sends the same book message as sendBooking; only book's choice of method tells them
        // apart.
        sendOrderWithData("book", status);
    }
}
