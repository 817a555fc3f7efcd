package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The app's push channel to the dispatch server: it receives new, updated and removed orders and
 * keep-alives, passes them to the listeners, and books orders. BookingConnector is the app's single
 * instance; it fills the fields below and moves the methods onto their threads (notify and on
 * methods to the UI thread, load/remove/update/reload to the background executor; the send,
 * create, update and delete methods must be called from a background thread).
 */
public class ConnectionManager {

    AppState appState;
    String unfinishedBookingText;
    String successfulBookingText;
    String removeOrderText;
    ServerConnector bookingServiceFactory;
    ConnectionMonitor connectionMonitor;
    RemoteConfig settings;
    NotificationHelper locationTracker;
    OrderRepository orderRepositoryFactory;
    Context appContext;

    /**
     * The driver's call sign on the channel.
     */
    public String login;
    /**
     * The session token the channel authenticates with.
     */
    public String sessionToken;

    private final ArrayList<ConnectionListener> listeners = new ArrayList<>();

    /**
     * What arrives over the channel. The String callbacks have empty defaults, as few listeners
     * need them.
     */
    public interface ConnectionListener {
        void onNewOrder(NewOrderMessage message);

        void onOrderRemoved(RemoveOrderMessage message);

        void onKeepAlive(ReceiveKeepAliveMessage message);

        default void onAuthError(String message) {
        }

        void onOrderUpdated(UpdateOrderMessage message);

        default void onStatusMessage(String message) {
        }

        void onRawMessage(JSONObject message);

        default void onClosed(String reason) {
        }
    }

    public void addListener(ConnectionListener listener) {
        // Duplicate listeners are ignored.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    private static UnsupportedOperationException notDone() {
        return new UnsupportedOperationException("ConnectionManager: push channel not done yet");
    }

    public void start() {
        throw notDone();
    }

    public void stop() {
        throw notDone();
    }

    /**
     * Forgets the session of the logged-out driver.
     */
    public void reset() {
        login = null;
        sessionToken = null;
    }

    /**
     * Books an order for arrival in the given minutes (0 for a preorder). Blocks until the server
     * answers or gives up, so it runs on a background thread.
     */
    public BookingResult book(long orderId, int minutes) throws Exception {
        throw notDone();
    }

    protected void notifyOrderFailed(String message) {
        throw notDone();
    }

    protected void notifyOrderRemoved(String message) {
        throw notDone();
    }

    protected void notifyOrderDone(String message) {
        throw notDone();
    }

    protected void notifyOrderError(String message) {
        throw notDone();
    }

    protected void notifyUnfinishedBooking(String message) {
        throw notDone();
    }

    void notifyConnectionError(String message) {
        throw notDone();
    }

    protected void onOrderDeleted(long orderId) {
        throw notDone();
    }

    protected void onOrderLoaded(JSONObject status, long orderId) {
        throw notDone();
    }

    protected void onOrderCreated(JSONObject status) {
        throw notDone();
    }

    protected void onOrderUpdated(JSONObject status) {
        throw notDone();
    }

    void loadOrder(long id) {
        throw notDone();
    }

    void removeOrder(long id) {
        throw notDone();
    }

    void updateOrderRange(long start, long end) {
        throw notDone();
    }

    void reloadOrder(long id) {
        throw notDone();
    }

    void sendOrder(String message) {
        throw notDone();
    }

    protected void sendOrderWithData(String message, JSONObject status) throws JSONException {
        throw notDone();
    }

    protected void updateOrderWithData(String message, JSONObject status) throws JSONException {
        throw notDone();
    }

    protected void createOrderWithData(String message, JSONObject status) throws JSONException {
        throw notDone();
    }

    protected void deleteOrderWithData(String message, JSONObject status) throws JSONException {
        throw notDone();
    }

    protected void sendBooking(JSONObject status) throws JSONException {
        throw notDone();
    }

    protected void updateBooking(JSONObject status) throws JSONException {
        throw notDone();
    }
}
