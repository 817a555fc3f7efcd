/*
 * Reads app settings from Firebase Remote Config under fixed keys. Once setDefaults runs, the
 * defaults come from the remote_default_config XML resource. fetchConfig fetches and then notifies
 * a callback without activating anything. fetchRemoteConfig fetches without reusing the cache,
 * activates the result on success and then calls App's initTwitter. The getters read whatever
 * values are active when they are called, and whole-number settings are narrowed from long to int.
 * setAnalyticsUser needs the context field set before it runs.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.os.Handler;

import com.calbeza.eurotaxi.model.City;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoteConfig {
    public static final String logTag = RemoteConfig.class.getCanonicalName();
    public RemoteConfig() {
        // Uses the process-wide FirebaseRemoteConfig instance, so every RemoteConfig sees the same
        // active values.
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    Context context;
    private FirebaseRemoteConfig remoteConfig;

    public void setDefaults() {
        // Defaults cover any key that the activated config lacks, and all keys before any fetch
        // has been activated.
        remoteConfig.setDefaults(R.xml.remote_default_config);
    }

    public void fetchConfig(final RemoteConfigCallback callback) {
        // The callback runs whether the fetch succeeded or failed. Nothing is activated here, so
        // the getters keep the previously active values until activateFetched runs, as
        // fetchRemoteConfig does on success.
        remoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // new Handler() binds to the looper of the thread running onComplete. postDelayed
                // with 0 runs the callback on a later turn of that looper, after this listener has
                // returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onConfigLoaded();
                    }
                }, 0);
            }
        });
    }

    public int getMinBookingTime() {
        // The long value is cast to int, so a setting above Integer.MAX_VALUE would wrap; every
        // int getter here does the same.
        return (int) remoteConfig.getLong("MIN_BOOKING_TIME");
    }

    public int getMaxBookingTime() {
        return (int) remoteConfig.getLong("MAX_BOOKING_TIME");
    }

    public int getCoordinatesSendingPeriodMillis() {
        return (int) remoteConfig.getLong("COORDINATES_SENDING_PERIOD_MILLIS");
    }

    public boolean isShowPopupsEnabled() {
        return remoteConfig.getBoolean("NEED_TO_SHOW_POPUPS");
    }

    public int getMaximumGoodAccuracy() {
        return (int) remoteConfig.getLong("MAXIMUM_GOOD_ACCURACY");
    }

    public int getMaximumStayingSpeedKmH() {
        return (int) remoteConfig.getLong("MAXIMUM_STAYING_SPEED_KM_H");
    }

    public boolean isShowCounterEnabled() {
        return remoteConfig.getBoolean("NEED_TO_SHOW_COUNTER");
    }

    public boolean isWakelockEnabled() {
        return remoteConfig.getBoolean("NEED_TO_ACQUIRE_WAKELOCK");
    }

    public boolean isSosEnabled() {
        return remoteConfig.getBoolean("NEED_TO_USE_SOS");
    }


    public void fetchRemoteConfig() {
        // Passes 0L as the argument. Only the branch that logs "Fetch Succeeded" calls
        // remoteConfig.activateFetched().
        remoteConfig.fetch(0L).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Logger.debug(logTag, "Fetch Succeeded");

                    remoteConfig.activateFetched();
                } else {
                    Logger.debug(logTag, "Fetch Failed");
                }
                // Runs after either outcome; App.onCreate has set Twitter up already with the
                // values active then, so this returns at once.
                App.getInstance().initTwitter();
            }
        });
    }

    public void setAnalyticsUser(String callSign, String brand)
    {
        // context is never assigned in this class, so the caller must set it before this runs.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.setUserProperty("call_sign", callSign);
        firebaseAnalytics.setUserProperty("brand", brand);
    }

    public boolean isOnOrderClickDelayEnabled() {
        return remoteConfig.getBoolean("ON_ORDER_CLICK_DELAY_ENABLED");
    }

    public int getOrderAnimationDurationMs() {
        return (int) remoteConfig.getLong("ORDER_ANIMATION_DURATION_MS");
    }

    public int getTimeChooserStartTime() {
        return (int) remoteConfig.getLong("TIME_CHOOSER_START_TIME");
    }

    public int getTimeChooserSmallDifference() {
        return (int) remoteConfig.getLong("TIME_CHOOSER_SMALL_DIFFERENCE");
    }

    public int getTimeChooserMaxTimeWithSmallDifference() {
        return (int) remoteConfig.getLong("TIME_CHOOSER_MAX_TIME_WITH_SMALL_DIFFERENCE");
    }

    public int getTimeChooserBigDifference() {
        return (int) remoteConfig.getLong("TIME_CHOOSER_BIG_DIFFERENCE");
    }

    public int getTimeChooserMaxTime() {
        return (int) remoteConfig.getLong("TIME_CHOOSER_MAX_TIME");
    }

    public int getUdpMaxMessageTotalWaitingTimeMs() {
        return (int) remoteConfig.getLong("UDP_MAX_MESSAGE_TOTAL_WAITING_TIME_MS");
    }

    public int getUdpMinMessageWaitingTimeMs() {
        return (int) remoteConfig.getLong("UDP_MIN_MESSAGE_WAITING_TIME_MS");
    }

    public double getUdpWaitingRattlingCoefficient() {
        return remoteConfig.getDouble("UDP_WAITING_RATTLING_COEFFICIENT");
    }

    public double getUdpWaitingMultiplier() {
        return remoteConfig.getDouble("UDP_WAITING_MULTIPLIER");
    }

    public boolean isShowPopupsOnForcedOrders() {
        return remoteConfig.getBoolean("SHOW_POPUPS_ON_FORCED_ORDERS");
    }

    public int getForcedOrderConfirmationRequestTime() {
        return (int) remoteConfig.getLong("FORCED_ORDER_CONFIRMATION_REQUEST_TIME");
    }

    public int getCounterAutorunTime() {
        return (int) remoteConfig.getLong("COUNTER_AUTORUN_TIME");
    }

    public int getCounterAutorunTimeForPreorder() {
        return (int) remoteConfig.getLong("COUNTER_AUTORUN_TIME_FOR_PREORDER");
    }

    public String getTwitterApiKey() {
        return remoteConfig.getString("TWITTER_API_KEY");
    }

    public String getTwitterApiKeySecret() {
        return remoteConfig.getString("TWITTER_API_KEY_SECRET");
    }

    public String getCitiesJson() {
        return remoteConfig.getString("CITIES");
    }

    /**
     * Parses the CITIES value as a JSON array and turns each element into a City through
     * City.fromJson. A value that is not an array gives an empty list. A JSONException partway
     * through keeps the cities read before it, so an array whose third element is not an object
     * yields two cities.
     */
    public ArrayList<City> getCities() {
        ArrayList<City> cityList = new ArrayList<>();

        try {
            JSONArray cityArray = new JSONArray(getCitiesJson());

            for (int i = 0; i < cityArray.length(); i++) {
                cityList.add(City.fromJson(cityArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cityList;
    }
}
