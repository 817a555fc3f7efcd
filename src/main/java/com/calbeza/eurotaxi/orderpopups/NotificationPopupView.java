package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.TaxiRelativeLayout;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;

/**
 * Root view of notification_window_layout: one new order shown in an overlay window by
 * OrderPopupManager. OrderNotificationView_ fills the texts, the colour, the beans and the views,
 * wires the buttons and gives each method its thread.
 */
public class NotificationPopupView extends RelativeLayout {
    String ordersInTheAirText;
    String tomorrowText;
    String moreAddressesText;
    String counterSmallText;
    String currencyName;
    int darkerWhiteColor;

    ServerConnector bookingService;
    OrderPopupManager popupFactory;

    LinearLayout orderLayout;
    TextView ordersLeftTextView;
    TextView preOrderTimeTextView;
    TextView bigTimeTextView;
    TextView bigPriceTextView;
    ImageView forcedPaymentTypeImage;
    TaxiRelativeLayout orderBookingLayout;
    TaxiRelativeLayout preorderBookingLayout;
    ProgressBar progressBar;
    TextView tipValueTextView;
    TextView tipNameTextView;
    TextView commissionValueTextView;
    TextView commissionNameTextView;

    public NotificationPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the views from the order; visibleOrderCount goes to the orders-left counter. Must run on
     * a background thread.
     */
    public void bindOrder(NewOrderMessage order, int visibleOrderCount) {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }

    /** Shows the number of orders waiting in the air. */
    void updateOrdersLeft(int ordersLeft) {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }

    /** Loads the order for the popup; runs on a background thread. */
    void showOrder(NewOrderMessage message) {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }

    /** The server's answer for orderId (null on failure); runs on the UI thread. */
    public void onOrderLoaded(DummyResponse response, long orderId) {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }

    /** Click on preOrderOk. */
    void acceptPreOrder() {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }

    /** Click on orderCancel or preorderCancel. */
    void cancelOrder() {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }

    /** Click on lessThen10Minutes. */
    void confirmLessThanTenMinutes() {
        throw new UnsupportedOperationException("order popup display is not done yet");
    }
}
