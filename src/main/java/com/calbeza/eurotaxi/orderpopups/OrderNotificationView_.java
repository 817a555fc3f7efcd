/*
 * Sets up an order popup view and routes its work to the right threads. The constructor loads
 * strings, a color and two factory instances into superclass fields, and registers this view as
 * the only listener of its own notifier. When inflation finishes, that notifier calls
 * onViewChanged once, which finds the child views and attaches click handlers that call the
 * superclass actions. onOrderRejected is posted to the UI thread, rejectOrder runs on a background
 * task, and bindOrder refuses any thread but the UI thread.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.calbeza.eurotaxi.TaxiRelativeLayout;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderNotificationView_ extends com.calbeza.eurotaxi.orderpopups.NotificationPopupView
    implements HasViews, OnViewChangedListener {

  /**
   * Makes sure child lookup and click binding happen on the first onFinishInflate only, even if
   * the callback fires again.
   */
  private boolean initialized = false;

  /**
   * Only this view registers on this notifier, so notifyViewChanged reaches this instance's
   * onViewChanged and nothing else.
   */
  private final OnViewChangedNotifier componentScope_ = new OnViewChangedNotifier();

  public OrderNotificationView_(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_();
  }

  @Override
  public void onFinishInflate() {
    // The child-view fields and click handlers are assigned before super.onFinishInflate runs.
    if (!initialized) {
      initialized = true;
      componentScope_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // While componentScope_ is the current static notifier, registerOnViewChangedListener adds
    // this view to it. Restoring the previous notifier afterwards sends later registrations back
    // to whichever notifier was active before.
    OnViewChangedNotifier previousScope_ = OnViewChangedNotifier.replaceNotifier(componentScope_);
    Resources resources_ = getContext().getResources();
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    ordersInTheAirText = resources_.getString(R.string.orders_in_the_air);
    tomorrowText = resources_.getString(R.string.tomorrow_small);
    moreAddressesText = resources_.getString(R.string.more_addresses);
    counterSmallText = resources_.getString(R.string.counter_small);
    currencyName = resources_.getString(R.string.currency_name);
    darkerWhiteColor =
        ContextCompat.getColor(getContext(), R.color.darker_white_for_popup);
    bookingService = BookingServiceFactory.getInstance(getContext());
    popupFactory = PopupViewFactory.getInstance(getContext());
    OnViewChangedNotifier.replaceNotifier(previousScope_);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast: the caller's expected type decides T, so a wrong type fails with
    // ClassCastException where the result is used, not here.
    return (T) findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    // An id missing from the inflated layout leaves its field null, because casting null does not
    // throw.
    orderLayout = (LinearLayout) finder.internalFindViewById(R.id.orderLinearLayout);
    ordersLeftTextView = (TextView) finder.internalFindViewById(R.id.ordersLeftTextView);
    preOrderTimeTextView = (TextView) finder.internalFindViewById(R.id.preOrderTimeTextView);
    bigTimeTextView = (TextView) finder.internalFindViewById(R.id.bigTimeTextView);
    bigPriceTextView = (TextView) finder.internalFindViewById(R.id.bigPriceTextView);
    forcedPaymentTypeImage = (ImageView) finder.internalFindViewById(R.id.forcedPaymentTypeImage);
    orderBookingLayout = (TaxiRelativeLayout) finder.internalFindViewById(R.id.orderBooking);
    preorderBookingLayout = (TaxiRelativeLayout) finder.internalFindViewById(R.id.preorderBooking);
    progressBar = (ProgressBar) finder.internalFindViewById(R.id.progressBar);
    tipValueTextView = (TextView) finder.internalFindViewById(R.id.tipValueTextView);
    tipNameTextView = (TextView) finder.internalFindViewById(R.id.tipNameTextView);
    commissionValueTextView = (TextView) finder.internalFindViewById(R.id.commissionValueTextView);
    commissionNameTextView = (TextView) finder.internalFindViewById(R.id.commissionNameTextView);
    {
      // Each button is optional. If its id is absent, no handler is attached and no error is
      // raised.
      View view = finder.internalFindViewById(R.id.preOrderOk);
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            OrderNotificationView_.this.acceptPreOrder();
          }
        });
      }
    }
    {
      View view = finder.internalFindViewById(R.id.orderCancel);
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            OrderNotificationView_.this.cancelOrder();
          }
        });
      }
    }
    {
      // This button and orderCancel both lead to the same cancelOrder call.
      View view = finder.internalFindViewById(R.id.preorderCancel);
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            OrderNotificationView_.this.cancelOrder();
          }
        });
      }
    }
    {
      View view = finder.internalFindViewById(R.id.lessThen10Minutes);
      if (view != null) {
        view.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View view) {
            OrderNotificationView_.this.confirmLessThanTenMinutes();
          }
        });
      }
    }
  }

  @Override
  public void onOrderRejected(final com.calbeza.eurotaxi.connector.messages.DummyResponse response, final long orderId) {
    // The superclass handler runs on the UI thread no matter which thread reports the rejection.
    UiThreadExecutor.runTask("", new Runnable() {

      @Override
      public void run() {
        OrderNotificationView_.super.onOrderRejected(response, orderId);
      }
    }, 0L);
  }

  @Override
  void rejectOrder(final com.calbeza.eurotaxi.connector.messages.NewOrderMessage message) {
    // The superclass rejectOrder runs on a background thread. Any Throwable goes to the default
    // uncaught handler, so it is not lost inside the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

      // With an empty id, no delay and an empty serial, the task joins no serial queue, so two
      // rejections may run at the same time.
      @Override
      public void execute() {
        try {
          com.calbeza.eurotaxi.orderpopups.OrderNotificationView_.super.rejectOrder(message);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void bindOrder(final com.calbeza.eurotaxi.connector.messages.NewOrderMessage order,
      final int visibleOrderCount) {
    // Throws unless called from the UI thread, where OrderPopupManager builds its popups.
    BackgroundExecutor.checkUiThread();
    // The thread check comes first, so a call from the wrong thread fails before any superclass
    // binding starts.
    super.bindOrder(order, visibleOrderCount);
  }
}
