/*
 * Checks the push-message path and the news tab. FcmMessagingService_ receives a message with a
 * title, a body and an image URL. It builds a notification whose large icon is the picture,
 * fetched from a local HttpServer, and tapping that notification opens MainActivity_ on tab 4. The
 * news tab lists the tweets the stub server holds for the screen name it asks for, newest first.
 * setUp makes the main screen usable without a real login by setting the logged-on flag and
 * installing an idle background service for the screen to bind.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calbeza.eurotaxi.service.FcmMessagingService_;
import com.google.firebase.messaging.RemoteMessage;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.models.Tweet;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** Push messages and the news tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(false);
    private final App app = duty.app;

    /**
     * A logged-on driver with the permissions the main screen requires. The main screen binds the
     * background service: it is given one without its onCreate (which opens the server channel).
     */
    @Before
    public void setUp() throws Exception {
        // Must come before any MainActivity_ is built, because the screen binds the service as it
        // starts.
        DriverOnDuty.idleService();
        // Only the stored flag is set; no login request reaches the server.
        new AppState(app).edit().isLoggedOn().put(true).apply();
    }

    @Test
    public void pushMessageShowsANotificationWithItsPictureAndItsTapOpensTheNewsTab() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A plain 4×4 image is encoded to PNG bytes in memory.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port on loopback; a backlog of 0 means the system
        // default.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/news.png", exchange -> {
            // The length is sent first and then the bytes; closing the body stream completes the
            // response.
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Road closed");
        data.put("body", "Soborna is closed till noon");
        // The URL uses the port actually bound, read from the running server.
        data.put("imageUrl", "http://127.0.0.1:" + images.getAddress().getPort() + "/news.png");
        try {
            // The large icon checked below shows the picture was fetched during this call, before
            // the server stops.
            Robolectric.buildService(FcmMessagingService_.class).create().get().onMessageReceived(new RemoteMessage(data));
        } finally {
            // The server stops even if handling the message throws.
            images.stop(0);
        }

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        Notification notification = notifications.getNotification(1000);
        assertEquals("Road closed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Soborna is closed till noon", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel the notification names has been created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertNotNull(notification.getLargeIcon());

        // The saved intent inside the PendingIntent is what the system would deliver on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 4 is the news tab.
        assertEquals(4, main.viewPager.getCurrentItem());
    }

    @Test
    public void newsTabListsTheTweetsOfTheScreenNameItAsksFor() throws Exception {
        // The fragment asks for AppConstants.TWITTER_SCREEN_NAME's timeline, which is null: no screen name.
        duty.server.dispatch.postTweet(null, "Snow on the ring road");
        // A tweet under another screen name must not appear.
        duty.server.dispatch.postTweet("someoneElse", "Not ours");
        duty.server.dispatch.postTweet(null, "New rates from Monday");
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        main.goToTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.extraFragment.getListView();
        // The wait lets a third item show up too, so the exact count below catches a tweet that
        // should have been left out.
        waitFor(() -> list.getCount() >= 2);

        assertEquals(2, list.getCount());
        // The later tweet is first.
        assertEquals("New rates from Monday", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Snow on the ring road", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        // The kit reports a tweet action's success: the list stays shown.
        main.extraFragment.timelineCallback.success(new Result<>((Tweet) list.getItemAtPosition(0)));
        assertEquals(View.VISIBLE, list.getVisibility());
    }
}
