/*
 * Shows incoming orders as overlay popup windows. addOrder queues an order, but only when the user
 * is logged in, and shows it right away when no popup is on screen. showNextPopup takes the head
 * of the queue, inflates and binds a view, adds it to the WindowManager, and starts a repeating
 * notification sound with the first popup. removePopup takes an order out of the queue and off the
 * screen, stops the sound once no popup is left, and can move on to the next queued order. If the
 * displayed order is forced, a one-shot timer sends a forced-received request after a configured
 * delay unless that popup is removed first.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.AuthManager;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class OrderPopupManager {
    private static final String TAG = OrderPopupManager.class.getCanonicalName();
    Context context;
    WindowManager windowManager;
    NotificationManager notificationManager;
    ServerConnector serverClient;
    OrderRepository orderQueue;
    AuthManager authManager;
    RemoteConfig forcedSettings;

    /**
     * Maps each order id to the view attached to the window manager. Its size decides whether
     * sound starts or stops and whether addOrder shows a popup immediately.
     */
    HashMap<Long, View> popupViews = new HashMap<>();
    /**
     * Orders waiting to be displayed, in arrival order; the head is shown next.
     */
    LinkedList<NewOrderMessage> pendingOrders = new LinkedList<>();
    Timer forcedTimer = null;
    Timer ringtoneTimer;
    Ringtone ringtone;

    /**
     * The order behind the most recently shown popup. It is read from the forced-received timer
     * thread and reset to null when that order is removed or all popups are cleared.
     */
    private NewOrderMessage currentOrder = null;
    public boolean enabled;

    public void startRingtone() {
        // Replays the default notification sound every 1000 ms, starting at once. The previous
        // Ringtone is stopped before a new one is created, so only the latest one plays.
        ringtoneTimer = new Timer();
        ringtoneTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ringtone != null) {
                    ringtone.stop();
                }
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // When no default URI or no ringtone is available, that tick plays nothing.
                if (notification != null) {
                    ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
                    if (ringtone != null) {
                        ringtone.play();
                    }
                }
            }
        }, 0, 1000);
    }

    private void scheduleForcedReceived() {
        // Only forced orders get a forced-received request, and a configured time of 0 turns it
        // off. For example, a time of 15 gives a delay of 15 * 1000 = 15000 ms.
        if (currentOrder == null || !currentOrder.isOrderForced()) {
            return;
        }
        int beforeTryingForcedReceived = forcedSettings.getForcedOrderConfirmationRequestTime();
        if (beforeTryingForcedReceived == 0) {
            return;
        }

        Log.d(TAG, "Schedule forcedReceived");
        forcedTimer = new Timer();
        forcedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // currentOrder is read when the timer fires, not when it is scheduled. Null means
                // the popup is already gone, so nothing is sent.
                NewOrderMessage order = currentOrder;
                if (order == null) {
                    return;
                }
                Log.d(TAG, "Submit forcedReceived");
                serverClient.api.sendForcedReceived(order.orderId);
            }
        }, beforeTryingForcedReceived * 1000);
    }

    private void cancelForcedReceived() {
        // Calling this with no timer pending does nothing.
        if (forcedTimer != null) {
            forcedTimer.cancel();
            forcedTimer = null;
            Log.d(TAG, "Stop forcedReceived");
        }
    }

    public void addOrder(NewOrderMessage message) {
        // Orders that arrive while logged out are dropped, not queued.
        if (!authManager.isLoggedIn()) {
            return;
        }

        pendingOrders.add(message);
        // While any popup is on screen, the new order waits in pendingOrders. It appears only when
        // removePopup is later called with showNext set to true.
        if (popupViews.size() == 0) {
            showNextPopup();
        }
        updatePopupCounters();
    }

    private void updatePopupCounters() {
        for (long orderId : popupViews.keySet()) {
            NotificationPopupView pendingView = (NotificationPopupView) popupViews.get(orderId);
            // Every shown view gets the size of orderQueue.getOrders(), not the length of
            // pendingOrders.
            pendingView.updateOrdersLeft(orderQueue.getOrders().size());
        }
    }

    public void updatePopupLayouts() {
        for (long pendingOrderId : popupViews.keySet()) {
            View pendingView = popupViews.get(pendingOrderId);
            // The params are rebuilt from the current display size, so every popup picks up a
            // changed size.
            WindowManager.LayoutParams params = createLayoutParams();
            windowManager.updateViewLayout(pendingView, params);
        }

    }

    public Point getDisplaySize() {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public WindowManager.LayoutParams createLayoutParams() {
        Point size = getDisplaySize();
        int width = size.x;
        int height = size.y;
        int LAYOUT_FLAG;
        // TYPE_APPLICATION_OVERLAY is used from API 26 on, TYPE_SYSTEM_ALERT before. The flags
        // keep the window unfocusable, let outside touches pass through, show it over the lock
        // screen and turn the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        // A 5% margin on each side replaces the MATCH_PARENT size. On a 1080x1920 display, the
        // padding is 54 and 96, giving a 972 x 1728 window; integer division truncates.
        int horizontalPadding = width * 5 / 100;
        int verticalPadding = height * 5 / 100;

        params.width = width - horizontalPadding * 2;
        params.height = height - verticalPadding * 2;

        return params;
    }

    /**
     * Linear scan that returns the position of the first match, or -1 if the id is not queued.
     */
    int indexOfOrder(long orderId) {
        int index = 0;
        for (NewOrderMessage pendingOrder : pendingOrders) {
            if (pendingOrder.orderId == orderId) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * pendingOrders must not be empty. pollFirst would return null, and order.orderId would then
     * throw NullPointerException.
     */
    public void showNextPopup() {
        WindowManager.LayoutParams params = createLayoutParams();
        // get orders from the waiting queue
        NewOrderMessage order = pendingOrders.pollFirst();
        currentOrder = order;
        // inflate new view
        View pendingOrderView = createPopupView(order);
        // This is checked before the put, so the sound starts only for the first popup on screen.
        if (popupViews.size() == 0) {
            // if first view will be added - enable sound

            startRingtone();
        }

        // add mapping order id to view, so we'll can remove this view using order id
        popupViews.put(order.orderId, pendingOrderView);

        // add view, positioning will be handled automatically
        windowManager.addView(pendingOrderView, params);
        // Applies fresh layout params to every popup, including the one just added.
        updatePopupLayouts();
        // This must come after currentOrder is set, since the forced check reads it.
        scheduleForcedReceived();
    }

    public View createPopupView(NewOrderMessage order) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the window manager hosts it. The root of the layout
        // must be a NotificationPopupView, or the cast fails.
        NotificationPopupView notificationPopupView = (NotificationPopupView) inflater.inflate(R.layout.notification_window_layout, null);
        notificationPopupView.bindOrder(order, orderQueue.getOrders().size());
        return notificationPopupView;
    }

    public void cancelOrderNotification(long orderId) {
        orderQueue.removeOrder(orderId);
        // The notification id is the order id cast to int, which keeps only its low 32 bits.
        notificationManager.cancel((int) orderId);
    }

    public void removePopup(long orderId, boolean showNext) {
        // The order is removed from the queue, the current slot and the screen independently, so
        // an id found in only one of them is still handled.
        int index = indexOfOrder(orderId);
        if (index != -1) {
            // Simply remove if order is not shown to user
            pendingOrders.remove(index);
        }
        // Only removing the displayed order clears it and cancels its forced-received request.
        if (currentOrder != null && currentOrder.orderId == orderId) {
            currentOrder = null;
            cancelForcedReceived();
        }
        if (popupViews.containsKey(orderId)) {
            // get related view from map
            View pendingOrderView = popupViews.get(orderId);
            // removeView throws IllegalArgumentException if the view is not attached. The error is
            // logged and the mapping is still removed.
            try {
                // and remove from screen
                windowManager.removeView(pendingOrderView);
            } catch (IllegalArgumentException ex) {
                Logger.error(TAG, "Popup was deleted in unexpectable way", ex);
            }
            // remove mapping
            popupViews.remove(orderId);

            // The ringtone, the sound playing included, stops only when the last popup is gone.
            if (popupViews.size() == 0) {
                if (ringtoneTimer != null) {
                    ringtoneTimer.cancel();
                }
                if (ringtone != null) {
                    ringtone.stop();
                }
            }
            // The next order is shown only after a displayed view was removed. Removing an order
            // that was only queued never moves on.
            if (showNext && pendingOrders.size() > 0) {
                // no more popups are held, but we'll show new popup
                showNextPopup();
            }
        }
        // Counters are refreshed in every case, including when the id was not found anywhere.
        updatePopupCounters();
    }

    public void removeAllPopups() {
        // Ids are copied first because removePopup changes popupViews, and iterating its keySet
        // directly would throw ConcurrentModificationException. The queue is cleared first and
        // showNext is false, so no new popup appears along the way.
        ArrayList<Long> popupOrderIds = new ArrayList<>();
        pendingOrders.clear();
        currentOrder = null;
        cancelForcedReceived();

        for (long orderId : popupViews.keySet()) {
            popupOrderIds.add(orderId);
        }

        for (long orderId : popupOrderIds) {
            removePopup(orderId, false);
        }
    }
}
