package com.calbeza.eurotaxi.counter;

import android.content.Context;

import com.calbeza.eurotaxi.PreferenceStore;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ServerConnector;

import java.math.BigDecimal;

/**
 * The taximeter of the current trip: distance, duration, tariff and totals for one order at a time
 * (currentOrderId, null when no trip is counted). CounterManager3 is the app's single instance; it
 * fills the fields below.
 */
public class OrderCounter {

    PreferenceStore preferenceStore;
    String unknownLocationText;
    CounterTimer counterManager2;
    CounterManager counterProvider;
    ServerConnector bookingServiceFactory;
    RemoteConfig appSettings;
    ConnectionManager bookingConnector;
    Context appContext;

    public Long currentOrderId;
    /**
     * Waiting seconds beyond the free waiting time, charged on top of the fare.
     */
    public int overdueWaitSeconds;

    /**
     * A tariff option of the counted trip.
     */
    public static class Option {
    }

    private static UnsupportedOperationException notDone() {
        return new UnsupportedOperationException("OrderCounter: taximeter not done yet");
    }

    public void start(long orderId) {
        throw notDone();
    }

    public void resume() {
        throw notDone();
    }

    public void resume(long orderId) {
        throw notDone();
    }

    public void pause() {
        throw notDone();
    }

    public void stop() {
        throw notDone();
    }

    public void finish() {
        throw notDone();
    }

    public void reset() {
        throw notDone();
    }

    public void clear() {
        throw notDone();
    }

    public void setOrderId(long orderId) {
        throw notDone();
    }

    /**
     * Distance counted, in km.
     */
    public double getDistance() {
        throw notDone();
    }

    /**
     * Trip duration in seconds.
     */
    public long getDuration() {
        throw notDone();
    }

    public double getCounterCost() {
        throw notDone();
    }

    public double getFare() {
        throw notDone();
    }

    public BigDecimal getCurrentTotal() {
        throw notDone();
    }

    public BigDecimal getFinalTotal() {
        throw notDone();
    }

    public BigDecimal getMinimumPrice() {
        throw notDone();
    }

    public String getTariffName() {
        throw notDone();
    }

    public String getTariffDescription() {
        throw notDone();
    }

    /**
     * The tariff's value per minute, or null when the tariff has none.
     */
    public Object getTariffValue() {
        throw notDone();
    }

    /**
     * Runs on the UI thread (CounterManager3).
     */
    public void applyOption(Option option) {
        throw notDone();
    }

    /**
     * Runs on the UI thread (CounterManager3).
     */
    public void applyState(boolean enabled) {
        throw notDone();
    }

    /**
     * Runs on the background executor (CounterManager3).
     */
    void updateInBackground() {
        throw notDone();
    }
}
