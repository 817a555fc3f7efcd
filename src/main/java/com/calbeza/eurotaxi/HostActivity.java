/*
 * Holds its collaborators and the two extras as fields, hands the stored order to the fragment
 * once the views exist, and offers the fragment ways to show or hide it, show a toast and leave.
 * isCurrentlyBooking is the one piece of state the fragment writes back here.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ConnectionMonitor;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;

/**
 * Full-screen host of the trip fragment (R.id.fragment of time_choosing_activity) for one incoming
 * order, opened with the order id and, optionally, an arrival choice made outside this screen.
 * The fragment books, rejects or closes the order and then leaves through goBack or closeOrder.
 */
public class HostActivity extends Activity {

    String unavailableText;
    ConnectionManager bookingConnector;
    OrderRepository repositoryFactory;
    ServerConnector bookingServiceFactory;
    ConnectionMonitor connectionMonitor;
    OrderPopupManager popupViewFactory;
    RestClientErrorHandler errorHandler;

    /**
     * Extra "outsideAction". When set, the fragment applies it on its own and hides the accept
     * buttons.
     */
    ArrivalOption outsideAction;
    /**
     * Extra "orderId": the order shown, looked up in the order repository.
     */
    long orderId;
    OrderFragment orderFragment;
    /**
     * Set by the fragment while its booking request is under way.
     */
    public boolean isCurrentlyBooking = false;

    /**
     * Runs once the content is set and orderFragment is bound. An order that is no longer in the
     * repository gives the fragment no order, and the fragment then closes this screen.
     */
    void setupViews() {
        orderFragment.setOrder(repositoryFactory.findById(orderId));
    }

    void showChooser() {
        // Each call commits its own transaction; commit is asynchronous, so the change appears on
        // a later pass of the main thread, and committing after the activity saved its state
        // throws IllegalStateException.
        getFragmentManager().beginTransaction().show(orderFragment).commit();
    }

    void hideChooser() {
        getFragmentManager().beginTransaction().hide(orderFragment).commit();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Leaves the screen after the order was booked, rejected or could not be booked.
     */
    public void goBack() {
        // Uses the default back handling, which finishes this activity since onBackPressed is not
        // overridden here.
        onBackPressed();
    }

    /**
     * Closes the screen because the order is gone (taken before it was booked).
     */
    public void closeOrder() {
        // Ends the activity directly without going through the back path.
        finish();
    }
}
