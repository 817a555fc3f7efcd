/*
 * setupViews must run after the fields are assigned from outside: it reads statisticsDate for the
 * title and the request, errorHandler and bookingServiceFactory for the load, and progressBar,
 * adapter and listView as the result arrives. Errors reach the screen through the
 * RestErrorListener methods, which stay registered from setupViews until onDestroy. Popup handling
 * follows the resume and pause lifecycle, but only while a BackgroundService instance exists.
 */
package com.calbeza.eurotaxi;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ConnectionMonitor;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.utils.Logger;

/**
 * One day's orders and expenses, opened from the statistics list with the day as
 * "statisticsDate". Works like OrderHistoryActivity: loadSpendings fetches the day in the
 * background, displaySpendings hands the result to the UI thread, onSpendingsLoaded fills the list
 * under a header row, and setViewVisibility hides the spinner.
 */
public class StatisticsDailyOrdersBaseActivity extends AppCompatActivity implements
        RestErrorHandler.RestErrorListener {
    public static final String logTag = StatisticsDailyOrdersBaseActivity.class.getCanonicalName();

    /**
     * Header texts for the time, comment, sum and gain columns, passed to setHeader in
     * onSpendingsLoaded.
     */
    String timeLabel;
    String commentLabel;
    String sumLabel;
    String gainLabel;
    String updatedMessage;
    String unknownAddressesMessage;
    String cancelledMessage;
    String unavailableText;
    String orderLabel;

    ConnectionMonitor connectionMonitor;
    SpendingAdapter adapter;
    OrderPopupManager popupViewFactory;
    RestErrorHandler errorHandler;
    ConnectionManager bookingConnector;
    NotificationHelper locationTracker;
    ServerConnector bookingServiceFactory;

    /**
     * The day shown: getShortDateForDisplay titles the screen and getDateForRequest is what the
     * server gets.
     */
    StatisticsDate statisticsDate;

    ListView listView;
    ProgressBar progressBar;

    /**
     * Titles the screen with the day and starts loading it with the spinner visible.
     */
    void setupViews() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(statisticsDate.getShortDateForDisplay());
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The bar stays visible until displaySpendings ends the load, with or without data.
        setViewVisibility(View.VISIBLE);
        // Registered before the load starts, so a REST failure during it reaches onTemporaryError.
        errorHandler.addListener(this);
        loadSpendings(statisticsDate.getDateForRequest());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Popups are cleared and enabled only while a BackgroundService instance exists, as in
        // OrderHistoryActivity.
        if (BackgroundService.getInstance() != null) {
            popupViewFactory.removeAllPopups();
            // Cleared again in onPause under the same check.
            popupViewFactory.enabled = true;
        }
        Logger.debug(logTag + ".lifecycle", "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (BackgroundService.getInstance() != null) {
            popupViewFactory.enabled = false;
        }
        Logger.debug(logTag + ".lifecycle", "onPause");
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in setupViews, so the handler holds no finished activity.
        errorHandler.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up goes back to the statistics list this day was opened from.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The network half: the day is given as getDateForRequest formats it.
     */
    public void loadSpendings(String date) {
        // A null result is passed on too; displaySpendings treats it as no data.
        Spending[] spendings = bookingServiceFactory.statisticsClient.getSpendings(date);
        displaySpendings(spendings);
    }

    public void displaySpendings(Spending[] spendings) {
        // A null result only hides the spinner, leaving the list empty.
        if (spendings != null) {
            onSpendingsLoaded(spendings);
        } else {
            setViewVisibility(View.INVISIBLE);
        }
    }

    public void onSpendingsLoaded(Spending[] spendings) {
        adapter.setSpendings(spendings);

        // Built with true and given the column titles rather than a spending.
        SpendingRowView header = SpendingEntryView.create(this, true);
        header.setHeader(timeLabel, commentLabel, sumLabel, gainLabel);
        // Not selectable (false), and added before setAdapter; from here on list positions are one
        // ahead of adapter positions.
        listView.addHeaderView(header, null, false);
        listView.setAdapter(adapter);

        setViewVisibility(View.INVISIBLE);
    }

    public void setViewVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void onTemporaryError(String message) {
        // The application context lets the toast outlive the activity; unavailableText is shown
        // whatever the message says.
        Toast.makeText(getApplicationContext(), unavailableText, Toast.LENGTH_SHORT).show();
    }

    /**
     * Authentication failures get no reaction on this screen.
     */
    @Override
    public void onAuthenticationError(AuthenticationInfo authenticationInfo) {
    }
}
