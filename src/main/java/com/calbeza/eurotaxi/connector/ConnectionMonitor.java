/*
 * Watches for a stalled server connection by checking once a minute how long ago the last update
 * time was set. When more than ten minutes have passed, it reports the problem once. While the
 * popup state is enabled the report goes to registered listeners; otherwise it is a system
 * notification that opens the main activity. The report is re-armed as soon as a check finds the
 * gap back under the limit.
 */
package com.calbeza.eurotaxi.connector;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionMonitor {
    protected final static String TAG = ConnectionMonitor.class.getCanonicalName();

    public Timer timer;
    /**
     * Set on the timer thread after a report and cleared when a later check sees a recent update,
     * so a long outage produces one report rather than one per minute.
     */
    private boolean connectionProblemReported = false;
    Context context;
    String timeoutMessage;
    String timeoutTitle;
    OrderPopupManager activityState;
    NotificationHelper notifier;
    private long lastUpdateTime;

    private ArrayList<ConnectionListener> listeners = new ArrayList<>();

    public interface ConnectionListener {
        void onConnectionLost();
        }

    public void addListener(ConnectionListener listener)
    {
        // Duplicates, judged by equals, are ignored so that no listener is called twice per
        // report.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void startChecking()
    {
        Logger.debug(TAG, "startChecking, timer="+timer);
        if (timer!=null)
            return;

        // Reset to now so that a stale value does not trigger a report on the first tick, which
        // runs immediately.
        lastUpdateTime = new Date().getTime();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long timeSinceLastUpdate = new Date().getTime()-lastUpdateTime;
                // A gap of 11 minutes is 660000 ms, above the 600000 limit, so it counts; a gap of
                // exactly 600000 ms does not.
                if (timeSinceLastUpdate > 10*60*1000)
                    {
                        if (connectionProblemReported)
                            return;
                        connectionProblemReported = true;
                        Logger.warning(TAG,
                                 "Detected problem with connection, isAppVisible="
                                 +activityState.enabled);
                        if (activityState.enabled) {
                            // Listeners are called on the timer's own thread, not on the main
                            // thread.
                            for (ConnectionListener listener : listeners)
                                listener.onConnectionLost();

                            // With no active order the checks stop, and a later startChecking is
                            // needed to resume them.
                            if (BackgroundService.getInstance().getOrder()==null)
                                stopChecking();
                        } else {
                            Intent intent = new Intent(context, MainActivity_.class);
                            intent.setAction("CONNECTION_TIMED_OUT");
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                            notifier.showNotification(context,
                                                      timeoutTitle,
                                                      R.drawable.no_connection_icon,
                                                      timeoutMessage, pendingIntent, 0);
                        }

                    } else
                    {
                        connectionProblemReported = false;
                    }
            }
        }, 0, 60*1000);
    }

    public void stopChecking()
    {
        Logger.debug(TAG, "stopChecking, timer="+timer);
        if (timer==null)
            return;
        timer.cancel();
        timer = null;
        }

}
