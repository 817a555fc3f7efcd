/*
 * A Timer thread calls sendKeepAlive on a fixed period, and handle and refresh run the same method
 * on a background executor. Sends may therefore run alongside each other, and the only state they
 * share is the volatile trouble field. Each send builds the JSON, waits on the order channel, then
 * compares its outcome with trouble, so a given trouble is shown only once until it clears. The
 * package-private collaborators must be set before start or refresh is called.
 */
package com.calbeza.eurotaxi.connector;

import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.counter.CounterManager;
import com.calbeza.eurotaxi.counter.OrderCounter;
import com.calbeza.eurotaxi.utils.Logger;

import org.androidannotations.api.BackgroundExecutor;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the driver online: while started it sends a keep-alive with the driver's position (from
 * CounterManager; none when unknown) over the order channel every COORDINATES_SENDING_PERIOD_MILLIS,
 * and it answers each keep-alive of the server with one. When a keep-alive goes unanswered or the
 * position becomes unknown, the driver is told once. LocationConnector is the app's single
 * instance; it fills the fields below and posts refresh and refreshFor to the UI thread.
 */
public class KeepAliveHandler {

    static final String TAG = KeepAliveHandler.class.getCanonicalName();

    String unknownLocationText;
    String errorConnectingText;
    ConnectionManager bookingConnector;
    OrderCounter orderCounter;
    RemoteConfig settings;
    ServerConnector bookingServiceFactory;
    CounterManager counterProvider;
    Context appContext;

    /**
     * Non-null only between start and stop, so it also serves as the started flag.
     */
    Timer timer;

    /**
     * The trouble the driver was last told of (errorConnectingText, unknownLocationText), or null.
     */
    private volatile String trouble;

    /**
     * Repeated calls do nothing until stop.
     */
    public void start() {
        if (timer != null) {
            return;
        }
        // The first send comes one period after start, not at once; a period of zero or less from
        // settings makes schedule throw.
        long period = settings.getCoordinatesSendingPeriodMillis();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendKeepAlive();
            }
        }, period, period);
    }

    public void stop() {
        if (timer == null) {
            return;
        }
        timer.cancel();
        // Cleared so a later start builds a fresh Timer, since a cancelled Timer can't be
        // scheduled again.
        timer = null;
    }

    /**
     * Answers the server's keep-alive.
     */
    public void handle(ReceiveKeepAliveMessage message) {
        // The message's contents are not read, and the reply goes out on a background thread so
        // the caller isn't held while the channel waits.
        refresh();
    }

    /**
     * Blocks until the server answers or the channel gives up.
     */
    void sendKeepAlive() {
        try {
            JSONObject message = new JSONObject();
            Location location = counterProvider.getLocation();
            // With no position the coordinate keys are left out rather than sent empty.
            if (location != null) {
                message.put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                        .put("accuracy", location.getAccuracy());
            }
            bookingConnector.sendOrderWithData("keepAlive", message);
            // A send counts as answered only if the message object holds an answer key once the
            // send returns, and a missing answer wins over an unknown position. For example, the
            // sequence unanswered, unanswered, answered, unanswered shows errorConnectingText
            // twice: the repeat is skipped, and the answered send resets trouble to null.
            String now = !message.has("answer") ? errorConnectingText : location == null ? unknownLocationText : null;
            if (now != null && !now.equals(trouble)) {
                refreshFor(now);
            }
            trouble = now;
        } catch (JSONException e) {
            Logger.error(TAG, "Keep-alive not sent", e);
        }
    }

    /**
     * Sends a keep-alive now, from a background thread.
     */
    public void refresh() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendKeepAlive();
            }
        });
    }

    /**
     * Tells the driver of a trouble of the keep-alives.
     */
    void refreshFor(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }
}
