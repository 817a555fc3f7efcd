/*
 * Receives Firebase Cloud Messaging data messages and shows each one as a high-priority
 * notification, and forwards refreshed tokens to the server while the user is logged on.
 * onMessageReceived reads title, body and imageUrl from the data map. showPushNotification builds
 * the notification, optionally downloads the image, makes sure the channel exists and posts the
 * result under one fixed id.
 */
package com.calbeza.eurotaxi.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.PreferenceStore;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.FCMTokenMessage;
import com.calbeza.taxiLimon.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class FcmMessagingService extends FirebaseMessagingService {

    @Bean
    NotificationHelper notificationHelper;
    @Bean
    ServerConnector connector;
    @Bean
    PreferenceStore settings;
    /**
     * Shared by the builder and createNotificationChannel; the two must match for notifications to
     * land in this channel on API 26+.
     */
    private final String channelId = "com.calbeza.eurotaxi.service.fcm_notification_channel_id";
    /**
     * A fixed id, so each new push replaces the previous one instead of stacking.
     */
    private final int notificationId = 1000;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> params = remoteMessage.getData();
        // Messages whose data map is empty are ignored.
        if (params.size() == 0) {
            return;
        }
        String title = params.get("title");
        String body = params.get("body");
        String imageUrl = params.get("imageUrl");
        showPushNotification(title, body, imageUrl);
    }

    private void showPushNotification(String title, String body, String imageUrl) {

        // Without a title nothing is shown; the body and the image are optional.
        if (title == null) {
            return;
        }

        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity_.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity_ in a fresh task and discards any existing
        // one; the "activity" extra tells it which screen to show.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Bundle extras = new Bundle();
        extras.putString("activity", "twitter_fragment");
        intent.putExtras(extras);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time.
        PendingIntent pending = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(soundUri)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (body != null && body.length() > 0) {
            builder.setContentText(body);
        }

        if (imageUrl != null) {
            // The image is fetched synchronously before posting; if the download or decoding
            // fails, the notification goes out without it.
            Bitmap bitmap = downloadBitmap(imageUrl);
            if (bitmap != null) {
                // bigLargeIcon(null) hides the large icon in the expanded view, so only the big
                // picture shows.
                builder.setLargeIcon(bitmap).setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .bigLargeIcon(null));
            }
        }

        // Called before every notify; creating a channel with an id that already exists leaves the
        // existing channel's settings unchanged.
        createNotificationChannel(context);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Returns null on any IOException, and decodeStream also yields null for bytes that are not an
     * image. The stream and connection are closed in finally once the stream is open.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    private void createNotificationChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(channelId, "FCM Channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Channel for receiving firebase push notifications");

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Only a logged-on session forwards the new token, over the connector's existing
        // connection.
        if (settings.isLoggedOn().get()) {
            connector.connection.send(new FCMTokenMessage(token));
        }
    }
}
