/*
 * Turns each driver action into one request through ServerConnector.call: list reads are GETs
 * mapped onto arrays, and order actions are POSTs built by orderAction from the order id and an
 * action word. Every method returns whatever call gives back, so callers must check for null
 * before using the result.
 */
package com.calbeza.eurotaxi.connector.rest;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CancelOrderMessage;
import com.calbeza.eurotaxi.connector.messages.CreateOrderResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.PaymentStatusResponse;
import com.calbeza.eurotaxi.connector.messages.SosMessage;
import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.counter.OrderCounter;

import org.springframework.http.HttpMethod;

/**
 * REST calls of the driver's work: orders, trips, sectors, balance and logout (ServerConnector.api).
 * Each call blocks, so it runs on a background thread; null means the call failed.
 */
public class DriverApiClient {

    private final ServerConnector connector;

    public DriverApiClient(ServerConnector connector) {
        this.connector = connector;
    }

    /**
     * The driver's own orders that are not finished yet.
     */
    public BasicOrderMessage[] getAcceptedOrders() {
        // Read into an array of BasicOrderMessage; an empty array means no such orders, while null
        // means the call failed.
        return connector.call(HttpMethod.GET, "/api/orders/accepted", null, BasicOrderMessage[].class);
    }

    /**
     * The orders on offer to the driver.
     */
    public BasicOrderMessage[] getPendingOrders() {
        return connector.call(HttpMethod.GET, "/api/orders/pending", null, BasicOrderMessage[].class);
    }

    public DummyResponse book(long orderId) {
        return orderAction(orderId, "book", null);
    }

    public DummyResponse sendForcedReceived(long orderId) {
        // Confirms that a forced order arrived, as NewOrderMessage describes.
        return orderAction(orderId, "forcedReceived", null);
    }

    public DummyResponse rejectOrder(long orderId) {
        return orderAction(orderId, "reject", null);
    }

    public DummyResponse reportOnPlace(long orderId) {
        return orderAction(orderId, "onPlace", null);
    }

    public DummyResponse startTrip(long orderId) {
        return orderAction(orderId, "start", null);
    }

    public DummyResponse finishTrip(long orderId, TripFinishingMessage message) {
        // Only finish and cancel carry a body; the other actions send none.
        return orderAction(orderId, "finish", message);
    }

    public DummyResponse cancelOrder(long orderId, CancelOrderMessage message) {
        return orderAction(orderId, "cancel", message);
    }

    private DummyResponse orderAction(long orderId, String action, Object message) {
        // The id and the action fill the path in that order: order 42 with action book posts to
        // /api/orders/42/book.
        return connector.call(HttpMethod.POST, "/api/orders/{orderId}/{action}", message, DummyResponse.class, orderId, action);
    }

    public CreateOrderResponse createCounterOrder() {
        // No body is sent; the new order comes back in CreateOrderResponse.
        return connector.call(HttpMethod.POST, "/api/orders/counter", null, CreateOrderResponse.class);
    }

    /**
     * The tariff the order's trip is counted by.
     */
    public OrderCounter.Option getTariff(long orderId) {
        // The reply maps straight onto OrderCounter.Option, whose unknown properties are ignored.
        return connector.call(HttpMethod.GET, "/api/orders/{orderId}/tariff", null, OrderCounter.Option.class, orderId);
    }

    public PaymentStatusResponse getPaymentStatus(long orderId) {
        return connector.call(HttpMethod.GET, "/api/orders/{orderId}/payment", null, PaymentStatusResponse.class, orderId);
    }

    public DummyResponse sendSos(SosMessage message) {
        // Posts the alarm with its coordinates as the JSON body.
        return connector.call(HttpMethod.POST, "/api/sos", message, DummyResponse.class);
    }

    /**
     * Radii of the sectors shown around the driver, in metres.
     */
    public double[] getSectors() {
        // The reply is an array of plain numbers, not objects.
        return connector.call(HttpMethod.GET, "/api/sectors", null, double[].class);
    }

    public BalanceResponse getBalance() {
        return connector.call(HttpMethod.GET, "/api/balance", null, BalanceResponse.class);
    }

    public DummyResponse logout() {
        // Sends no body; a non-null reply means the logout request succeeded.
        return connector.call(HttpMethod.POST, "/api/logout", null, DummyResponse.class);
    }
}
