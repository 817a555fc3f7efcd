/*
 * Broadcast receiver that looks at the background service's static instance and, only when there
 * is none, logs the fact and starts the service as a foreground service.
 */
package com.calbeza.eurotaxi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.calbeza.eurotaxi.utils.Logger;

/**
 * Target of the service's repeating alarm (about every 15 s while the driver is logged in; logout
 * cancels it). When the system has killed the service, this starts it again.
 */
public class ServiceRecreator extends BroadcastReceiver {

    private static final String TAG = ServiceRecreator.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A non-null instance is taken to mean the service is alive, so the broadcast does
        // nothing.
        if (BackgroundService.getInstance() != null) {
            return;
        }
        Logger.log(TAG, "Service is not running, starting it again");
        // The service calls startForeground in onCreate, as a foreground start requires.
        ContextCompat.startForegroundService(context, BackgroundService_.intent(context).get());
    }
}
