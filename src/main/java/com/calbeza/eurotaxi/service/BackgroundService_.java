/*
 * Extends BackgroundService with setup and thread dispatch. onCreate fills the superclass fields
 * with string resources, a color, system services and per-context instances, then runs the
 * superclass onCreate. handleNewOrder and removeOrderNotification are posted to the UI thread,
 * notifyNewOrder runs as a background task in the "ringtone_player" serial queue, and
 * updateCurrentOrder passes straight through. intent() returns a builder whose intent targets this
 * class.
 */
package com.calbeza.eurotaxi.service;

import android.content.Context;
import android.content.res.Resources;

import android.support.v4.content.ContextCompat;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.AppState;
import com.calbeza.eurotaxi.LocationTracker;
import com.calbeza.eurotaxi.OrderRepositoryFactory;
import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.LocationConnector;
import com.calbeza.eurotaxi.counter.CounterTimer_;
import com.calbeza.eurotaxi.counter.OrderCounter_;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ServiceIntentBuilder;

public final class BackgroundService_ extends BackgroundService {

  /**
   * The builder's intent names BackgroundService_, so a service started through it runs this
   * class's setup.
   */
  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  private void init_() {
    Resources resources_ = this.getResources();
    // A new AppState is created each time the service is created, while the other collaborators
    // come from getInstance.
    settingsStore = new AppState(this);
    notificationTitle = resources_.getString(R.string.new_order);
    cancelledTitle = resources_.getString(R.string.order_cancellation);
    cancelledText = resources_.getString(R.string.some_order_was_deleted);
    cancelledSuffix = resources_.getString(R.string.was_cancelled);
    cancelledPrefix = resources_.getString(R.string.order);
    preOrderLabel = resources_.getString(R.string.preorder);
    statusText = resources_.getString(R.string.app_name);
    cancelledMessage = resources_.getString(R.string.current_order_was_cancelled);
    unknownRouteText = resources_.getString(R.string.unknown_addresses);
    updatedMessage = resources_.getString(R.string.current_order_was_updated);
    otherUpdateMessage = resources_.getString(R.string.some_order_was_updated);
    backgroundColor = ContextCompat.getColor(this, R.color.layout_background_color);
    alarmManager = ((android.app.AlarmManager) getSystemService(android.content.Context.ALARM_SERVICE));
    powerManager = ((android.os.PowerManager) getSystemService(android.content.Context.POWER_SERVICE));
    orderConnector = BookingConnector.getInstance(this);
    connectionMonitor = AppConnectionMonitor.getInstance(this);
    orderCounter = OrderCounter_.getInstance(this);
    orderPopup = PopupViewFactory.getInstance(this);
    notificationHelper = LocationTracker.getInstance(this);
    counterTimer = CounterTimer_.getInstance(this);
    keepAliveHandler = LocationConnector.getInstance(this);
    orderRepository = OrderRepositoryFactory.getInstance(this);
    sessionManager = BookingServiceFactory.getInstance(this);
    preferences = AppSettings.getInstance(this);
  }

  @Override
  public void onCreate() {
    // All fields are assigned before super.onCreate runs, so any use of them there finds them set.
    init_();
    super.onCreate();
  }

  @Override
  void handleNewOrder(final com.calbeza.eurotaxi.connector.messages.NewOrderMessage message) {
    // Posted with no delay, so the caller does not wait for the superclass handling to run on the
    // UI thread.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        com.calbeza.eurotaxi.service.BackgroundService_.super.handleNewOrder(message);
      }
    }, 0L);
  }

  @Override
  public void removeOrderNotification(final long orderId) {
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        com.calbeza.eurotaxi.service.BackgroundService_.super.removeOrderNotification(orderId);
      }
    }, 0L);
  }

  @Override
  public void notifyNewOrder(final com.calbeza.eurotaxi.connector.messages.NewOrderMessage message) {
    // Tasks sharing the "ringtone_player" serial run one at a time in submission order, so
    // notifications for two new orders do not overlap.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "ringtone_player") {

      @Override
      public void execute() {
        try {
          com.calbeza.eurotaxi.service.BackgroundService_.super.notifyNewOrder(message);
        } catch (Throwable e) {
          // Errors from the superclass call go to the default uncaught handler instead of staying
          // inside the executor.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void updateCurrentOrder(final com.calbeza.eurotaxi.connector.messages.BasicOrderMessage[] orders) {
    // Unlike the other overrides, this one runs on the caller's thread.
    super.updateCurrentOrder(orders);
  }

  public static class IntentBuilder_
      extends ServiceIntentBuilder<IntentBuilder_> {

    public IntentBuilder_(Context context) {
      super(context, com.calbeza.eurotaxi.service.BackgroundService_.class);
    }

  }
}
