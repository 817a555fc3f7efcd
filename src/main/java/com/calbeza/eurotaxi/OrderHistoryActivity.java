/*
 * Screen that lists statistics entries for statisticsDate, each row opening a more detailed
 * statistics screen. initialize registers this activity with three event sources and then loads
 * the entries synchronously through connector.statisticsClient. populateList puts the entries
 * under a header row in the ListView, and a tap opens either a period screen or a daily orders
 * screen. onDestroy removes the same three registrations. Among the listener callbacks only
 * onTemporaryError does anything. onResume and onPause switch orderPopupManager on and off while a
 * BackgroundService instance exists.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ConnectionMonitor;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

import org.json.JSONObject;

public class OrderHistoryActivity extends AppCompatActivity implements
        ConnectionMonitor.ConnectionListener,
        ConnectionManager.ConnectionListener,
        RestErrorHandler.RestErrorListener {
    public static final String logTag = OrderHistoryActivity.class.getCanonicalName();

    StatisticsDate statisticsDate;

    ServerConnector connector;
    RestErrorHandler syncManager;

    ConnectionManager connectionNotifier;

    OrderPopupManager orderPopupManager;

    NotificationHelper helper;

    String dayLabel;
    String tripsLabel;
    String incomeLabel;
    String expensesLabel;
    String totalLabel;
    String errorMessage;
    String commissionLabel,
            updatedMessage, unknownAddressesMessage, cancelledMessage, orderLabel, penaltyLabel;

    ListView statisticsList;
    ProgressBar loadingBar;

    StatisticsAdapter adapter;

    ConnectionMonitor messageConnector;

    /**
     * Kept so the anonymous item-click listener can start activities, since inside that listener
     * "this" is the listener itself.
     */
    Context activityContext = OrderHistoryActivity.this;

    /**
     * Expects the views, label strings and connectors to be set before it runs. It shows the
     * loading bar before the request, and populateList or showStatistics hides it again.
     */
    public void initialize() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setTitle(getString(R.string.order_history));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        setLoadingVisibility(View.VISIBLE);
        connectionNotifier.addListener(OrderHistoryActivity.this);
        messageConnector.addListener(OrderHistoryActivity.this);
        syncManager.addListener(OrderHistoryActivity.this);
        requestStatistics();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Popups are handled only when a BackgroundService instance exists. In that case popups
        // already on screen are removed and popups are enabled while this screen is in front.
        if (BackgroundService.getInstance() != null) {
            orderPopupManager.removeAllPopups();
            orderPopupManager.enabled = true;
        }

        Logger.debug(logTag + ".lifecycle", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: popups are turned off while this screen is not in front, under the
        // same BackgroundService check.
        if (BackgroundService.getInstance() != null) {
            orderPopupManager.enabled = false;
        }
        Logger.debug(logTag + ".lifecycle", "onPause");
    }

    @Override
    protected void onDestroy() {
        // The three sources are app-wide singletons: a finished screen leaves them, or it would
        // leak and keep showing error toasts.
        connectionNotifier.removeListener(OrderHistoryActivity.this);
        messageConnector.removeListener(OrderHistoryActivity.this);
        syncManager.removeListener(OrderHistoryActivity.this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities above
        // an existing MainActivity in the task. The item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            MainActivity_.intent(OrderHistoryActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        }
        return super.onOptionsItemSelected(item);
    }

    public void requestStatistics() {
        // getStatistics returns the entries directly, so the list is filled as soon as this call
        // returns. Without a date the periods are listed; a period's screen lists its days.
        StatisticsEntry[] statistics = connector.statisticsClient.getStatistics(statisticsDate);
        showStatistics(statistics);
    }

    /**
     * A null result leaves the list without an adapter or header and only hides the loading bar.
     */
    public void showStatistics(StatisticsEntry[] statistics) {
        if (statistics != null) {
            populateList(statistics);
        } else {
            setLoadingVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the adapter, adds a header row built from the label fields, then attaches the adapter
     * and the click handling, and finally hides the loading bar.
     */
    public void populateList(StatisticsEntry[] statistics) {
        adapter.setEntries(statistics);

        StatisticsRowView header = StatisticsEntryView.create(OrderHistoryActivity.this, true);
        header.setHeader(dayLabel, tripsLabel, incomeLabel, expensesLabel, totalLabel);
        statisticsList.addHeaderView(header);

        statisticsList.setAdapter(adapter);
        statisticsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The header sits at list position 0, so taps on it are ignored and every entry
                // index is one less than its position. Tapping the first data row gives i = 1 and
                // reads entry 0.
                if (i == 0) return;
                StatisticsEntry adapterEntry = adapter.getEntry(i - 1);
                StatisticsDate date = adapterEntry.date;
                // An entry without a day opens StatisticsActivity_ for that date. An entry with a
                // day opens StatisticsDailyOrdersActivity_ with the same date.
                if (date.day == null) {
                    StatisticsActivity_.intent(activityContext)
                            .statisticsDate(date)
                            .start();
                } else {
                    StatisticsDailyOrdersActivity_.intent(activityContext)
                            .statisticsDate(date)
                            .start();
                }
            }
        });

        setLoadingVisibility(View.INVISIBLE);
    }

    public void setLoadingVisibility(int visibility) {
        loadingBar.setVisibility(visibility);
    }

    @Override
    public void onTemporaryError(String error) {
        // Shows the errorMessage field, not the error text passed in, as a short toast on the
        // application context.
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * The remaining callbacks have empty bodies, so order, status, keep-alive, connection-loss and
     * authentication events change nothing on this screen.
     */
    @Override
    public void onNewOrder(NewOrderMessage message) {

    }

    @Override
    public void onStatusMessage(String message) {

    }

    @Override
    public void onConnectionLost() {

    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) {

    }

    @Override
    public void onAuthError(String message) {

    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {

    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {

    }

    @Override
    public void onRawMessage(JSONObject message) {

    }

    @Override
    public void onAuthenticationError(AuthenticationInfo authenticationInfo) {

    }
}
