/*
 * Runs as a long-lived foreground service that keeps the order connection alive and turns its
 * messages into sound, notifications, popups and the driver's current order. onCreate schedules a
 * repeating alarm to ServiceRecreator, starts connection monitoring and keep-alive, restores a
 * saved login, starts the connector and registers itself as its listener. logout undoes those
 * steps and clears stored orders. A new order passes the repository filter, then becomes sound or
 * a notification depending on whether the app is in the foreground, then possibly a popup. Other
 * code reads the current order, and setOrder announces each change with an OrderChangedEvent.
 */
package com.calbeza.eurotaxi.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.calbeza.eurotaxi.App;
import com.calbeza.eurotaxi.MainActivity_;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.MainActivity;
import com.calbeza.eurotaxi.NotificationHelper;
import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.events.order.OrderChangedEvent;
import com.calbeza.eurotaxi.connector.BookingResult;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ConnectionMonitor;
import com.calbeza.eurotaxi.connector.KeepAliveHandler;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.counter.CounterTimer;
import com.calbeza.eurotaxi.counter.OrderCounter;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;

import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;
import org.androidannotations.annotations.SystemService;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.springframework.util.StringUtils;

@SuppressWarnings("unused")
@EService
public class BackgroundService extends Service implements ConnectionManager.ConnectionListener {

    /**
     * Static handle to the running service, assigned in onCreate and set to null in onDestroy, so
     * getInstance returns null whenever no service is alive.
     */
    static BackgroundService_ instance;

    private static final String tag = BackgroundService.class.getCanonicalName();

    public boolean started = true;

    /**
     * Created on first use by prepareRingtone and reused for every later alert, which lets
     * isPlaying stop overlapping plays.
     */
    private Ringtone ringtone;

    OrderPopupManager orderPopup;

    RemoteConfig preferences;
    @Bean
    NotificationHelper notificationHelper;
    @Bean
    CounterTimer counterTimer;
    @Bean
    KeepAliveHandler keepAliveHandler;
    @SystemService
    PowerManager powerManager;
    @SystemService
    AlarmManager alarmManager;
    PowerManager.WakeLock wakeLock;
    @Bean
    OrderRepository orderRepository;
    @Bean
    ServerConnector sessionManager;
    @Bean
    AppState settingsStore;
    @Bean
    ConnectionManager orderConnector;
    @Bean
    ConnectionMonitor connectionMonitor;

    Order order;

    public OrderStatus orderStatus;

    public MainActivity mainActivity;

    /**
     * Display texts for the notification and popup paths; this class only reads them.
     */
    String notificationTitle;
    String cancelledTitle;
    String cancelledText;
    String cancelledSuffix;
    String cancelledPrefix;
    String preOrderLabel;
    String statusText;
    String cancelledMessage;
    String unknownRouteText;
    String updatedMessage;
    String otherUpdateMessage;

    int backgroundColor;


    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public Order getOrder() {
        return order;
    }

    public OrderCounter orderCounter;

    /**
     * Besides storing the order, posts an OrderChangedEvent on the default EventBus so subscribers
     * see every change, including the null set by logout.
     */
    public void setOrder(Order order) {
        this.order = order;
        EventBus.getDefault().post(new OrderChangedEvent(order));
    }

    public static BackgroundService getInstance() {
        return instance;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(tag + ".lifecycle", "onStartCommand");
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log(tag + ".lifecycle", "onBind");
        // Bound clients get a LocalBinder and call getService to reach this instance directly.
        return binder;
    }

    @Override
    public void onCreate() {
        Logger.log(tag + ".lifecycle", "onCreate");
        super.onCreate();
        // The cast requires the running object to be a BackgroundService_; any other type throws
        // ClassCastException here.
        instance = (BackgroundService_) this;
        startRecreationHandling();
        connectionMonitor.startChecking();
        keepAliveHandler.start();
        // The login is restored before startConnector so the connector already holds the saved
        // login when it starts.
        restoreLoginIfNeeded();
        startConnector();
        // Subscribes this service to the ConnectionListener callbacks below; onDestroy removes it
        // again.
        orderConnector.addListener(this);
        Logger.log(tag, "Listener added");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Unregistered in onDestroy; a configuration change re-lays out the order popups.
        registerReceiver(configurationReceiver, intentFilter);
        Intent notificationIntent = new Intent(this, MainActivity_.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        // Promotes the service to the foreground, with a notification that opens MainActivity_.
        startForeground(-1337, notificationHelper.buildNotification(this, pendingIntent));
        // logout and onDestroy release the lock if it is held.
        if (preferences.isWakelockEnabled()) {
            // A partial wake lock keeps the CPU running while the screen is off; it is acquired
            // without a timeout.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            wakeLock.acquire();
        }
    }

    /**
     * Start and stop both build this same intent, class ServiceRecreator with request code 0, so
     * the alarm cancel in stopRecreationHandling matches the alarm that was set.
     */
    PendingIntent createRecreationIntent() {
        Intent intent = new Intent(this, ServiceRecreator.class);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public void startRecreationHandling() {
        Logger.log(tag, "startHandlingRecreation");
        // Fires right away and then about every 15 seconds; inexact repeating lets the system
        // shift or batch firings, and ELAPSED_REALTIME_WAKEUP wakes the device for them.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), 15 * DateUtils.SECOND_IN_MILLIS, createRecreationIntent());
    }

    public void stopRecreationHandling() {
        Logger.log(tag, "stopHandlingRecreation");
        alarmManager.cancel(createRecreationIntent());
    }

    public void restoreLoginIfNeeded() {
        boolean isLoggedOn = settingsStore.isLoggedOn().get();
        boolean isLoggedOut = settingsStore.isLoggedOut().get();
        Logger.log(tag, "restoreLoginIfNeeded. isLoggedOn=" + isLoggedOn);
        // The saved login is pushed to both the session manager and the order connector only when
        // the stored flags say logged on and not logged out.
        if (isLoggedOn && !isLoggedOut) {
            String login = settingsStore.login().get();
            sessionManager.setLogin(login);
            sessionManager.restoreSession();
            sessionManager.setLoginRequested(false);
            orderConnector.login = login;
        }
    }

    /**
     * Reverses the start-up work of onCreate, then drops stored orders, resets the connector,
     * removes the foreground notification and clears the current order. The service object itself
     * stays alive and remains a connector listener.
     */
    public void logout() {
        Logger.log(tag, "onLogout");
        stopRecreationHandling();
        stopConnector();
        connectionMonitor.stopChecking();
        keepAliveHandler.stop();
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        orderRepository.clear();
        orderConnector.reset();
        stopForeground(true);
        setOrder(null);
    }

    @Override
    public void onDestroy() {
        Logger.log(tag + ".lifecycle", "onDestroy");
        // Cleared first so getInstance stops handing out this object during teardown.
        instance = null;
        orderConnector.removeListener(this);
        unregisterReceiver(configurationReceiver);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    public void startConnector() {
        orderConnector.start();
    }

    public void stopConnector() {
        orderConnector.stop();
    }

    /**
     * Books with the chosen time; only a SUCCESSFULL_BOOKING result removes the order's repository
     * entry, popup and notification. Every attempt that returns is logged to Answers with its
     * success flag; an exception from book propagates before anything is logged.
     */
    @SuppressWarnings("ConstantConditions")
    public BookingResult bookOrder(final Order order, final int time)
            throws Exception {
        BookingResult booked = orderConnector.book(order.orderId, time);
        boolean success = BookingResult.SUCCESSFULL_BOOKING.equals(booked);
        if (success) {
            removeOrderNotification(order.orderId);
        }
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemType("order")
                .putSuccess(success));
        return booked;
    }

    /**
     * Plays the notification sound, and in vibrate ringer mode also vibrates for 350 ms. If no
     * ringtone can be made, a system notification is shown instead. If the sound is still playing,
     * the new order gets no extra alert.
     */
    public void notifyNewOrder(NewOrderMessage newOrder) {
        prepareRingtone();
        if (ringtone == null) {
            showOrderNotification(newOrder);
        } else if (!ringtone.isPlaying()) {
            ringtone.play();
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    v.vibrate(350);
                }
            }
        }
    }

    /**
     * Prepare and configure ringtone
     */
    private void prepareRingtone() {
        if (ringtone != null) {
            return;
        }
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (uri == null) {
            return;
        }
        ringtone = RingtoneManager.getRingtone(App.getContext(), uri);
        if (ringtone == null) {
            return;
        }
        // AudioAttributes need Lollipop; older releases pick the notification stream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            ringtone.setAudioAttributes(audioAttributes);
        } else {
            ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * Fires a notification or plays a sound if activity is in the foreground
     */
    private void showNewOrder(NewOrderMessage newOrder) {
        if (App.isForeground) {
            notifyNewOrder(newOrder);
        } else {
            showOrderNotification(newOrder);
        }
    }

    private void showOrderNotification(NewOrderMessage newOrder) {

        // Tapping opens MainActivity_ with action GO_TO_TIME_CHOOSING and the orderId extra.
        Intent intent = new Intent(this, MainActivity_.class);
        intent.setAction("GO_TO_TIME_CHOOSING");
        intent.putExtra("orderId", newOrder.orderId);
        // The request code and notification id are both the orderId cast to int. Each order
        // therefore gets its own PendingIntent and notification, a repeated id replaces its own,
        // and removeOrderNotification cancels by the same int.
        PendingIntent pending = PendingIntent.getActivity(
                this, (int) newOrder.orderId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Example: a pre-order with route [A, B] reads "<preOrderLabel>: A, B", while a normal
        // order reads just "A, B".
        String route = "";
        if (newOrder.preOrderTime != null) {
            route += preOrderLabel + ": ";
        }
        route += StringUtils.arrayToDelimitedString(newOrder.route, ", ");
        notificationHelper.showNotification(this, notificationTitle, R.drawable.notification_bar_car_icon, route, pending, (int) newOrder.orderId);
    }

    void handleNewOrder(NewOrderMessage message) {
        // Messages the repository rejects are dropped with no alert at all.
        if (!orderRepository.accept(message)) {
            return;
        }
        showNewOrder(message);
        // A popup opens when the order is forced and forced popups are allowed, or when popups are
        // enabled in preferences and orderPopup.enabled is false.
        boolean forceOpen = message.isOrderForced() && preferences.isShowPopupsOnForcedOrders();
        boolean showPopup = !orderPopup.enabled && preferences.isShowPopupsEnabled();
        if (showPopup || forceOpen) {
            Logger.log(tag, "Showing popup");
            orderPopup.addOrder(message);
        }
    }

    /**
     * Picks one order from the batch, skipping null entries and orders without a time of arrival.
     * A later entry replaces the pick if it compares lower or has status ARRIVED, LANDED or
     * COUNTER_ON. So the last in-progress order wins unless a later entry compares lower.
     */
    public void updateCurrentOrder(BasicOrderMessage[] orders) {
        Order selected = null;
        for (BasicOrderMessage each : orders) {
            if (each == null) {
                continue;
            }
            Order order = Order.fromMessage(each, this);
            if (order.timeOfArrival == null) {
                continue;
            }
            if (selected == null || order.compareTo(selected) < 0
                    || OrderStatus.ARRIVED.equals(order.status)
                    || OrderStatus.LANDED.equals(order.status)
                    || OrderStatus.COUNTER_ON.equals(order.status)) {
                selected = order;
            }
        }
        if (selected == null || selected.timeOfArrival == null) {
            return;
        }
        Date now = new Date();
        long dif = selected.timeOfArrival.getTime() - now.getTime();
        long tenMinutes = 10 * DateUtils.MINUTE_IN_MILLIS;
        // The pick is adopted only when arrival is at most ten minutes away or already past.
        // Arrival in 9 minutes gives dif of about 540000, which is at most 600000, so it is set.
        // At 11 minutes it is ignored and the current order stays.
        if (dif <= tenMinutes) {
            Logger.log(tag, "changeCurrentOrder");
            setOrder(selected);
            if (OrderStatus.COUNTER_ON.equals(selected.status)) {
                // A meter that was already running for this order is resumed.
                orderCounter.resume(selected.orderId);
            }
        }
    }

    /**
     * Removes every trace of an order: its repository entry, its popup, and the notification with
     * id (int) orderId. A failure to cancel is logged, not thrown.
     */
    public void removeOrderNotification(long orderId) {
        orderRepository.remove(orderId);
        orderPopup.removePopup(orderId, true);
        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotificationManager.cancel((int) orderId);
        } catch (Exception e) {
            Logger.logError(tag, "Can't delete order from notificication list. orderId = " + orderId, e);
        }
    }

    /**
     * Drops the current order only while it is still in a pre-trip status. It assigns the field
     * directly, so no OrderChangedEvent is posted.
     */
    public void clearFinishedOrder() {
        if (order != null) {
            if (OrderStatus.CUSTOM_TIME_CHOOSING.equals(order.status)
                    || OrderStatus.ACCEPTED.equals(order.status)
                    || OrderStatus.ACCEPTED_FOR_PREORDERS.equals(order.status)) {
                order = null;
            }
        }
    }

    @Override
    public void onNewOrder(NewOrderMessage message) {
        handleNewOrder(message);
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {
        removeOrderNotification(message.orderId);
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {
        keepAliveHandler.handle(message);
    }

    @Override
    public void onAuthError(String message) {
    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) {
        // message.status must be non-null here. A cancellation always shows a red-car notification
        // under the order's id, then a popup. If it is the current order, the popup carries
        // cancelledMessage. Otherwise it reads prefix, the route joined by " - " (or
        // unknownRouteText when there is no route) and suffix.
        if (message.status.equals("cancelled")) {
            notificationHelper.showNotification(this, cancelledTitle, R.drawable.notification_bar_red_car_icon, cancelledText, null, (int) message.orderId);
            if (order != null && order.orderId == message.orderId) {
                notificationHelper.showPopupMessage(cancelledMessage, false);
            } else {
                String routes = message.route != null ? TextUtils.join(" - ", message.route) : unknownRouteText;
                String full = cancelledPrefix + " " + routes + " " + cancelledSuffix;
                notificationHelper.showPopupMessage(full, false);
            }
        } else {
            // For any other status, the matching current order is updated in place; any other
            // order only gets a generic popup.
            if (order != null && order.orderId == message.orderId) {
                order.updateFromMessage(message, this);
                notificationHelper.showPopupMessage(updatedMessage, true);
            } else {
                notificationHelper.showPopupMessage(otherUpdateMessage, true);
            }
        }
    }

    @Override
    public void onStatusMessage(String message) {
    }

    @Override
    public void onRawMessage(JSONObject message) {
    }

    @Override
    public void onClosed(String reason) {
    }

    private IBinder binder = new LocalBinder();
    public BroadcastReceiver configurationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only ACTION_CONFIGURATION_CHANGED is registered, so this check passes for every
            // broadcast received.
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                orderPopup.updatePopupLayouts();
            }
        }
    };

    /**
     * An inner class, so getService can hand the enclosing service to bound clients.
     */
    public final class LocalBinder extends Binder {

        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

}
