/*
 * Builds notifications on one shared channel and shows either a system notification or an overlay
 * popup. Every builder goes through createBuilder, which first makes sure the channel exists on
 * Android O and later, so callers never create it themselves.
 */
package com.calbeza.eurotaxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calbeza.taxiLimon.R;

/**
 * notificationManager and overlayPopup must be assigned before any method here is called.
 */
public class NotificationHelper {

    NotificationManager notificationManager;

    OverlayPopup overlayPopup;

    /**
     * Reusing a uniqueId replaces the notification already shown under that id. This one plays the
     * default sound and is dismissed when tapped.
     */
    public void showNotification(Context context, String title, int iconId, String description, PendingIntent pendingIntent, int uniqueId) {
        Notification notification = createBuilder(context, iconId, title, description, pendingIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        notificationManager.notify(uniqueId, notification);
    }

    public void showPopupMessage(String message, boolean isTimerEnabled) {
        overlayPopup.setMessage(message);
        overlayPopup.setTimerEnabled(isTimerEnabled);
        overlayPopup.show();
    }

    public Notification buildNotification(Context context, PendingIntent pendingIntent) {

        String appTitle = context.getString(R.string.app_name);
        ensureChannel(context);
        String description = context.getString(R.string.service_status_online, appTitle);
        // Returned without being posted, and without the sound or auto-cancel that
        // showNotification adds; the caller decides where it is shown.
        return createBuilder(context, R.drawable.notification_car_icon, appTitle, description, pendingIntent)
                .build();
    }

    /**
     * Runs before every build. Creating a channel whose id already exists does not add a second
     * one, so repeated calls leave one channel. Below O nothing happens here, and the builder's
     * channel id is ignored.
     */
    private void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.notification_channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("default_channel_id", name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private NotificationCompat.Builder createBuilder(Context context, int iconId, String title, String description, PendingIntent pendingIntent){
        ensureChannel(context);
        return new NotificationCompat.Builder(context, "default_channel_id")
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(pendingIntent);
    }
}
