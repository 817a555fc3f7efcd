package com.calbeza.eurotaxi.connector;

import android.content.Context;

import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.counter.CounterManager;
import com.calbeza.eurotaxi.counter.OrderCounter;

/**
 * Keeps the driver online: while started it sends the position (and the counter's state) to the
 * server at the configured period, and it answers the server's keep-alives. LocationConnector is
 * the app's single instance; it fills the fields below and posts refresh and refreshFor to the UI
 * thread.
 */
public class KeepAliveHandler {

    String unknownLocationText;
    String errorConnectingText;
    ConnectionManager bookingConnector;
    OrderCounter counterManager;
    RemoteConfig settings;
    ServerConnector bookingServiceFactory;
    CounterManager counterProvider;
    Context appContext;

    private static UnsupportedOperationException notDone() {
        return new UnsupportedOperationException("KeepAliveHandler: keep-alive not done yet");
    }

    public void start() {
        throw notDone();
    }

    public void stop() {
        throw notDone();
    }

    public void handle(ReceiveKeepAliveMessage message) {
        throw notDone();
    }

    public void refresh() {
        throw notDone();
    }

    void refreshFor(String message) {
        throw notDone();
    }
}
