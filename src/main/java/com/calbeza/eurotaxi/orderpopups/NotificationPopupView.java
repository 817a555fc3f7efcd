/*
 * Shows a single incoming order in a popup and turns the driver's choice into an action. bindOrder
 * fills every view from a NewOrderMessage and keeps it in order, which the button handlers later
 * read, so it must run before any button is tapped. Accepting, as a preorder or for arrival within
 * ten minutes, starts the trip screen and removes this popup at once; cancelling disables the
 * buttons, shows the progress bar and sends the rejection, whose answer comes back through
 * onOrderRejected. Removing a popup and its notification is left to the OrderPopupManager in
 * popupFactory.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.ArrivalOption;
import com.calbeza.eurotaxi.TaxiRelativeLayout;
import com.calbeza.eurotaxi.TimeChooserActivity_;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Root view of notification_window_layout: one new order shown in an overlay window by
 * OrderPopupManager. OrderNotificationView_ fills the texts, the colour, the beans and the views,
 * wires the buttons and gives each method its thread. Accepting opens the order in the trip screen
 * (TimeChooserActivity_) with the arrival choice made here, and that screen books it; cancelling
 * rejects the order on the server, as the trip screen's reject does.
 */
public class NotificationPopupView extends RelativeLayout {
    String ordersInTheAirText;
    String tomorrowText;
    String moreAddressesText;
    String counterSmallText;
    String currencyName;
    /**
     * A colour int, not a resource id, used as the fallback background.
     */
    int darkerWhiteColor;

    ServerConnector bookingService;
    /**
     * Receives the removePopup and cancelOrderNotification calls for orders this popup is done
     * with.
     */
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

    /**
     * The order shown, set by bindOrder.
     */
    NewOrderMessage order;

    public NotificationPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills the views from the order; visibleOrderCount goes to the orders-left counter. Runs on
     * the UI thread.
     */
    public void bindOrder(NewOrderMessage order, int visibleOrderCount) {
        this.order = order;
        updateOrdersLeft(visibleOrderCount);
        // The order's own colour, as in the order list, else the popup's light background.
        orderLayout.setBackgroundColor(order.backgroundColor != null ? Color.parseColor(order.backgroundColor) : darkerWhiteColor);
        // A preorder's own time wins; otherwise the arrival time is shown, and a null time hides
        // the time views.
        bindTime(order.preOrderTime != null ? order.preOrderTime : order.arrivalTime);
        bindRoute(order.route);
        // An order without a cost shows counterSmallText in place of the price.
        bigPriceTextView.setText(order.cost != null ? formatMoney(order.cost) : counterSmallText);
        bindAmount(tipNameTextView, tipValueTextView, order.tipAmount);
        bindAmount(commissionNameTextView, commissionValueTextView, order.commissionAmount);
        // A new order carries no payment type, so, as in the order list, no payment image is shown.
        forcedPaymentTypeImage.setVisibility(GONE);
        // A preorder is accepted as it is; any other order is accepted for arrival within ten
        // minutes.
        boolean preorder = order.preOrderTime != null;
        orderBookingLayout.setVisibility(preorder ? GONE : VISIBLE);
        preorderBookingLayout.setVisibility(preorder ? VISIBLE : GONE);
        // Hidden on every bind; only cancelOrder shows it.
        progressBar.setVisibility(GONE);
    }

    /**
     * HH:mm in the big time; a day other than today goes below it (tomorrowText or dd.MM.yy).
     */
    private void bindTime(Date time) {
        // INVISIBLE keeps the big time's space in the layout, while the day line is removed
        // entirely.
        if (time == null) {
            bigTimeTextView.setVisibility(INVISIBLE);
            preOrderTimeTextView.setVisibility(GONE);
            return;
        }
        bigTimeTextView.setText(new SimpleDateFormat("HH:mm").format(time));
        bigTimeTextView.setVisibility(VISIBLE);
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yy");
        Date now = new Date();
        String orderDay = day.format(time);
        // Days are compared as formatted text in the device's time zone. At 23:30 on 31.01.20, an
        // order at 00:10 on 01.02.20 differs from today, matches now plus one day, and so shows
        // tomorrowText.
        if (orderDay.equals(day.format(now))) {
            preOrderTimeTextView.setVisibility(GONE);
        } else {
            boolean tomorrow = orderDay.equals(day.format(new Date(now.getTime() + DateUtils.DAY_IN_MILLIS)));
            preOrderTimeTextView.setText(tomorrow ? tomorrowText : orderDay);
            preOrderTimeTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * One row per route point; a route of more than three points shows the first, the number of
     * the others (moreAddressesText) and the last.
     */
    private void bindRoute(String[] route) {
        // Cleared first so binding another order replaces the rows instead of adding to them.
        orderLayout.removeAllViews();
        // A null route leaves no rows; an empty array does the same through the loop.
        if (route == null) {
            return;
        }
        if (route.length <= 3) {
            for (String point : route) {
                addRouteRow(point);
            }
        } else {
            addRouteRow(route[0]);
            // For five points this gives the first, "+3 " followed by moreAddressesText, and the
            // last: route.length - 2 counts the points left out.
            addRouteRow("+" + (route.length - 2) + " " + moreAddressesText);
            addRouteRow(route[route.length - 1]);
        }
    }

    private void addRouteRow(String text) {
        // build inflates the row and binds pointDescription, so the view is set before its text is
        // written.
        RoutePointPopup row = RoutePointPopup_.build(getContext());
        row.pointDescription.setText(text);
        orderLayout.addView(row);
    }

    private void bindAmount(TextView name, TextView value, BigDecimal amount) {
        // Label and value share one visibility, so neither shows without the other.
        int visibility = amount != null ? VISIBLE : GONE;
        name.setVisibility(visibility);
        value.setVisibility(visibility);
        if (amount != null) {
            value.setText(formatMoney(amount));
        }
    }

    private String formatMoney(BigDecimal amount) {
        // toPlainString never uses an exponent and keeps the scale: 1E+2 gives "100" and 12.50
        // gives "12.50".
        return amount.toPlainString() + " " + currencyName;
    }

    /**
     * Shows the number of orders waiting in the air.
     */
    void updateOrdersLeft(int ordersLeft) {
        ordersLeftTextView.setText(ordersInTheAirText + " " + ordersLeft);
    }

    /**
     * Rejects the order on the server; runs on a background thread.
     */
    void rejectOrder(NewOrderMessage message) {
        // The message's orderId goes to both the request and the callback, so the answer is
        // matched to the order that was rejected.
        onOrderRejected(bookingService.api.rejectOrder(message.orderId), message.orderId);
    }

    /**
     * The server's answer to the rejection of orderId (null on failure); runs on the UI thread. A
     * rejected order leaves the order list, its notification and its popup, and the next popup
     * shows; on failure the buttons work again.
     */
    public void onOrderRejected(DummyResponse response, long orderId) {
        // Hidden whatever the outcome; success removes the popup, failure leaves it for another
        // try.
        progressBar.setVisibility(GONE);
        if (response != null) {
            popupFactory.cancelOrderNotification(orderId);
            popupFactory.removePopup(orderId, true);
        } else {
            setButtonsEnabled(true);
        }
    }

    private void setButtonsEnabled(boolean enabled) {
        orderBookingLayout.setEnabled(enabled);
        preorderBookingLayout.setEnabled(enabled);
    }

    /**
     * Click on preOrderOk.
     */
    void acceptPreOrder() {
        openOrder(ArrivalOption.BOOK_PREORDER);
    }

    /**
     * Click on orderCancel or preorderCancel.
     */
    void cancelOrder() {
        // Buttons are disabled and the progress bar shown before the request goes out; only a
        // failed answer enables them again.
        setButtonsEnabled(false);
        progressBar.setVisibility(VISIBLE);
        rejectOrder(order);
    }

    /**
     * Click on lessThen10Minutes.
     */
    void confirmLessThanTenMinutes() {
        openOrder(ArrivalOption.LESS_THEN_10_MINUTES);
    }

    /**
     * Opens the order in the trip screen, which books it with the given choice at once; this popup
     * closes and the next one shows.
     */
    private void openOrder(ArrivalOption choice) {
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that is not
        // an activity.
        TimeChooserActivity_.intent(getContext()).orderId(order.orderId).outsideAction(choice)
                .flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        // Removed right after the start call, without waiting for the booking result.
        popupFactory.removePopup(order.orderId, true);
    }
}
