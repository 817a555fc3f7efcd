/*
 * Counts one trip by joining three sources: CounterTimer gives the running time and runs tick
 * every second, CounterManager delivers GPS fixes to onLocationChanged, and the api of
 * ServerConnector loads the tariff that turns time and distance into money. The trip lives both in
 * these fields and in the trip preferences, which saveState rewrites, so start can pick it up
 * again after a restart. Calls go start or resume(orderId) first, then pause and resume or stop,
 * then finish and finally clear. Mutable fields are guarded by this object's monitor, since the
 * tariff load runs on a background thread.
 */
package com.calbeza.eurotaxi.counter;

import android.content.Context;
import android.location.Location;

import com.calbeza.eurotaxi.PreferenceStore;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ServerConnector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The taximeter of the current trip: distance, duration, tariff and totals for one order at a time
 * (currentOrderId, null when no trip is counted). OrderCounter_ is the app's single instance; it
 * fills the fields below.
 * <p>
 * While running, the clock (CounterTimer) counts the duration and the GPS fixes add the distance;
 * each second the running trip is written to the trip preferences, so a trip of the same order
 * goes on after the app restarts. Prices come from the order's tariff, which the server gives:
 * the distance costs valuePerKm a km (getCounterCost), the duration and the overdue waiting before
 * the trip value a minute (getFare and the waiting charge), and the total to pay is at least the
 * tariff's minimum price (getFinalTotal).
 */
public class OrderCounter implements CounterManager.OrderCounterListener {

    /**
     * Collaborators; all must be set before the first call, since none is checked for null.
     */
    PreferenceStore preferenceStore;
    String unknownLocationText;
    CounterTimer counterTimer;
    CounterManager counterProvider;
    ServerConnector bookingServiceFactory;
    RemoteConfig appSettings;
    ConnectionManager bookingConnector;
    Context appContext;

    /**
     * The order being counted; saveState writes nothing while it is null, and updateInBackground
     * compares it after its server call.
     */
    public Long currentOrderId;
    /**
     * Waiting seconds beyond the free waiting time, charged on top of the fare.
     */
    public int overdueWaitSeconds;

    /**
     * Null until updateInBackground loads it; while it is null, every price counts as zero through
     * valueOf and getMinimumPrice.
     */
    private Option tariff;
    /**
     * Distance counted, in km.
     */
    private double distance;
    /**
     * The last fix taken, the start of the next stretch; null when counting (re)starts.
     */
    private Location lastLocation;

    /**
     * Runs each second while the clock runs, so the kept trip is at most about a second behind if
     * the process dies.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            saveState();
        }
    };

    /**
     * A tariff option of the counted trip, as the server gives it for the order.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Option {
        public String name;
        public String description;
        /**
         * The price of a minute of the trip and of overdue waiting; null when the tariff has none.
         */
        public BigDecimal value;
        /**
         * The price of a km.
         */
        public BigDecimal valuePerKm;
        /**
         * The floor for getFinalTotal; null means no floor.
         */
        public BigDecimal minimumPrice;
    }

    /**
     * Starts counting a trip for the order. A trip of the same order kept in the trip preferences
     * (the app was restarted during it) goes on from where it was; otherwise it starts from zero.
     * The order's tariff is loaded anew.
     */
    public synchronized void start(long orderId) {
        // Set first, so saveState below writes this order and the tariff load in applyState asks
        // for it.
        currentOrderId = orderId;
        // The tariff and the last fix are dropped, so the previous order's tariff is never used
        // and the first fix only marks the start of the first stretch.
        tariff = null;
        lastLocation = null;
        // The elapsed time is now minus the kept start, so time while the app was down counts too:
        // a kept start of 700,000 ms read at 760,000 ms gives 60,000 ms, and Math.max keeps it at
        // 0 if the wall clock went back.
        if (preferenceStore.tripOrderId().get() == orderId && preferenceStore.tripStartTime().get() != 0L) {
            counterTimer.setElapsedMillis(Math.max(System.currentTimeMillis() - preferenceStore.tripStartTime().get(), 0L));
            distance = preferenceStore.tripDistance().get();
            overdueWaitSeconds = preferenceStore.tripWaitTime().get().intValue();
        } else {
            counterTimer.setElapsedMillis(0L);
            distance = 0.0;
            overdueWaitSeconds = 0;
        }
        // Stored as the ordinal, as CounterMode requires.
        preferenceStore.edit().counterMode().put(CounterMode.ON.ordinal()).apply();
        // Saved before counting starts, so the preferences carry this order at once, even for a
        // trip starting from zero.
        saveState();
        applyState(true);
    }

    /**
     * Goes on counting after pause.
     */
    public void resume() {
        applyState(true);
    }

    /**
     * Goes on counting the order's trip; a trip of another order (or none, after a restart) is
     * started for it.
     */
    public synchronized void resume(long orderId) {
        // currentOrderId is unboxed for the comparison only after the null check.
        if (currentOrderId != null && currentOrderId == orderId) {
            resume();
        } else {
            start(orderId);
        }
    }

    /**
     * Stops counting time and distance until resume; the values stay.
     */
    public void pause() {
        // Saved after stopping, so the preferences hold the paused time.
        applyState(false);
        saveState();
    }

    /**
     * Stops counting at once, so the totals read next are the trip's last.
     */
    public void stop() {
        // The clock is frozen first, so getElapsedMillis stops growing and saveState keeps those
        // last values.
        counterTimer.stop();
        applyState(false);
        saveState();
    }

    /**
     * The trip is over: counting stops and the counter mode is off; the values stay for the
     * finished panel until clear.
     */
    public void finish() {
        // stop has already saved the trip, so the kept values match the counter's last ones.
        stop();
        preferenceStore.edit().counterMode().put(CounterMode.OFF.ordinal()).apply();
    }

    /**
     * Sets the counted values to zero (a running counter goes on counting from zero). The trip
     * preferences are zeroed only while a trip is counted, so after a restart the kept trip waits
     * for its order.
     */
    public synchronized void reset() {
        // setElapsedMillis also restarts a running clock's run from now, so counting goes on from
        // zero without a stop.
        counterTimer.setElapsedMillis(0L);
        distance = 0.0;
        lastLocation = null;
        overdueWaitSeconds = 0;
        if (currentOrderId != null) {
            saveState();
        }
    }

    /**
     * Forgets the trip: counting stops, no order and no tariff, values and trip preferences zero.
     */
    public synchronized void clear() {
        counterTimer.stop();
        applyState(false);
        // Cleared before reset, so reset's saveState writes nothing; the preferences are zeroed
        // below instead.
        currentOrderId = null;
        tariff = null;
        reset();
        preferenceStore.edit().counterMode().put(CounterMode.OFF.ordinal())
                .tripStartTime().put(0L).tripWaitTime().put(0L).tripDistance().put(0.0F).tripCost().put(0.0F)
                .apply();
    }

    /**
     * Changes the counted order without touching the values, the tariff or the preferences.
     */
    public synchronized void setOrderId(long orderId) {
        currentOrderId = orderId;
    }

    /**
     * Distance counted, in km.
     */
    public synchronized double getDistance() {
        return distance;
    }

    /**
     * Trip duration in seconds.
     */
    public long getDuration() {
        // Integer division drops partial seconds: 59,999 ms gives 59.
        return counterTimer.getElapsedMillis() / 1000L;
    }

    /**
     * The distance's price.
     */
    public synchronized double getCounterCost() {
        // Example: 12.5 km at a valuePerKm of 0.80 gives 10.0; with no tariff the result is 0.
        return distance * valueOf(tariff == null ? null : tariff.valuePerKm);
    }

    /**
     * The duration's price.
     */
    public synchronized double getFare() {
        // Example: 900 s is 15 minutes, and at a value of 0.30 a minute that gives 4.5.
        return getDuration() / 60.0 * valueOf(getTariffValue());
    }

    /**
     * Distance, duration and overdue waiting, to the cent.
     */
    public synchronized BigDecimal getCurrentTotal() {
        // Overdue waiting uses the same per-minute value: 120 s at 0.30 gives 0.6, so the examples
        // above sum to 15.1, which becomes 15.10, and HALF_UP turns 15.105 into 15.11.
        double waiting = overdueWaitSeconds / 60.0 * valueOf(getTariffValue());
        return BigDecimal.valueOf(getCounterCost() + getFare() + waiting).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * What the passenger pays: the current total, but not less than the minimum price.
     */
    public synchronized BigDecimal getFinalTotal() {
        // Example: a total of 15.10 with a minimum price of 20.00 gives 20.00; with no minimum the
        // floor is zero.
        return getCurrentTotal().max(getMinimumPrice());
    }

    public synchronized BigDecimal getMinimumPrice() {
        return tariff == null || tariff.minimumPrice == null ? BigDecimal.ZERO : tariff.minimumPrice;
    }

    /**
     * Takes the monitor for applyState, which reads the tariff without holding the lock itself.
     */
    synchronized Option getTariff() {
        return tariff;
    }

    public synchronized String getTariffName() {
        return tariff == null ? null : tariff.name;
    }

    public synchronized String getTariffDescription() {
        return tariff == null ? null : tariff.description;
    }

    /**
     * The tariff's value per minute, or null when the tariff has none.
     */
    public synchronized BigDecimal getTariffValue() {
        return tariff == null ? null : tariff.value;
    }

    /**
     * Runs on the UI thread (OrderCounter_). Sets the tariff the prices are counted by.
     */
    public synchronized void applyOption(Option option) {
        // Replaces any earlier tariff; the price getters use it at once.
        tariff = option;
    }

    /**
     * Runs on the UI thread (OrderCounter_). Enabled: the clock runs and ticks, GPS fixes are
     * taken, and a tariff not known yet is loaded. Disabled: all of that stops, and the last fix is
     * forgotten, so the way driven meanwhile is not counted.
     */
    public void applyState(boolean enabled) {
        // The clock starts before the listener is added; addListener also starts GPS updates the
        // first time the location permission is held.
        if (enabled) {
            counterTimer.start(tick);
            counterProvider.addListener(this);
            // Only an unknown tariff is fetched, so pausing and resuming does not reload one
            // already known.
            if (getTariff() == null) {
                updateInBackground();
            }
        } else {
            counterTimer.stop();
            counterProvider.removeListener(this);
            synchronized (this) {
                lastLocation = null;
            }
        }
    }

    /**
     * Runs on the background executor (OrderCounter_). Loads the tariff of the counted order from
     * the server; a failed call leaves the tariff unknown.
     */
    void updateInBackground() {
        // Read once, so the request and the later check use the same id even if the order changes
        // meanwhile.
        Long orderId = currentOrderId;
        if (orderId == null) {
            return;
        }
        // A blocking server call; a null result leaves the tariff null, so the next
        // applyState(true) tries again.
        Option option = bookingServiceFactory.api.getTariff(orderId);
        // A tariff for an order replaced during the call is dropped.
        if (option != null && orderId.equals(currentOrderId)) {
            applyOption(option);
        }
    }

    /**
     * A GPS fix while counting. Fixes less accurate than MAXIMUM_GOOD_ACCURACY metres are dropped;
     * the stretch from the last fix adds to the distance unless the car went slower than
     * MAXIMUM_STAYING_SPEED_KM_H (it stands, and the GPS drifts).
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        // A fix without an accuracy value is kept.
        if (location.hasAccuracy() && location.getAccuracy() > appSettings.getMaximumGoodAccuracy()) {
            return;
        }
        // The first fix after a start or restart only sets the origin.
        if (lastLocation != null) {
            float metres = lastLocation.distanceTo(location);
            double seconds = (location.getTime() - lastLocation.getTime()) / 1000.0;
            // The fix's own speed is preferred; otherwise speed is the stretch divided by the time
            // between fixes: 50 m in 5 s is 10 m/s, times 3.6 gives 36 km/h.
            double speedKmH = 3.6 * (location.hasSpeed() ? location.getSpeed() : metres / seconds);
            if (speedKmH >= appSettings.getMaximumStayingSpeedKmH()) {
                // The stretch counts in km, so 50 m adds 0.05.
                distance += metres / 1000.0;
            }
        }
        // Every accepted fix becomes the next origin, even one whose stretch was too slow to
        // count, so a standing car's drift never piles up.
        lastLocation = location;
    }

    /**
     * Writes the counted trip to the trip preferences; tripStartTime is the wall-clock time the
     * trip would have started at, had it never paused.
     */
    synchronized void saveState() {
        // Without an order there is no trip to keep, and whatever the preferences hold stays for
        // start to find.
        if (currentOrderId == null) {
            return;
        }
        // Example: at 1,000,000 ms with 300,000 ms counted, the stored start is 700,000.
        preferenceStore.edit().tripOrderId().put(currentOrderId)
                .tripStartTime().put(System.currentTimeMillis() - counterTimer.getElapsedMillis())
                .tripWaitTime().put((long) overdueWaitSeconds).tripDistance().put((float) distance)
                .tripCost().put(getCurrentTotal().floatValue())
                .apply();
    }

    /**
     * A missing price counts as zero, so prices without a tariff come out as 0.
     */
    private static double valueOf(BigDecimal value) {
        return value == null ? 0.0 : value.doubleValue();
    }
}
