/*
 * Adds resource strings, services, intent reading, view binding and thread dispatch to
 * OrderHistoryActivity for the statistics screen. Before the base onCreate runs, initServices
 * registers with this instance's notifier. It also loads twelve label and message strings, fetches
 * the adapter and collaborators, and reads the "statisticsDate" extra. The statistics layout is
 * then set, and onViewChanged binds the list and progress bar and calls initialize.
 * requestStatistics runs on a background executor, showStatistics is queued on the main thread,
 * and populateList and setLoadingVisibility accept only main-thread calls.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.model.StatisticsEntry;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StatisticsActivity_ extends OrderHistoryActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The returned notifier is kept and restored after the base onCreate, so this activity's
        // registration stays on its own notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        // Runs before super.onCreate so the labels, adapter, services and date are already set
        // when it executes.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Setting the layout fires onViewChanged through the overridden setContentView.
        setContentView(R.layout.statistics_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle arguments) {
        Resources resources = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // All strings are resolved once here from the activity's resources, before the base
        // onCreate runs.
        this.dayLabel = resources.getString(R.string.day);
        this.incomeLabel = resources.getString(R.string.income);
        this.expensesLabel = resources.getString(R.string.expenses);
        this.totalLabel = resources.getString(R.string.total);
        this.tripsLabel = resources.getString(R.string.trips);
        this.penaltyLabel = resources.getString(R.string.penalty);
        this.errorMessage = resources.getString(R.string.action_temporary_unavailable);
        this.commissionLabel = resources.getString(R.string.commission);
        this.updatedMessage = resources.getString(R.string.some_order_was_updated);
        this.unknownAddressesMessage = resources.getString(R.string.unknown_addresses);
        this.cancelledMessage = resources.getString(R.string.was_cancelled);
        this.orderLabel = resources.getString(R.string.order);
        // The adapter is fetched before the list view exists, so it is ready when initialize runs
        // after binding.
        this.adapter = StatisticsAdapter.getInstance(this);
        this.messageConnector = AppConnectionMonitor.getInstance(this);
        this.connector = BookingServiceFactory.getInstance(this);
        this.syncManager = SharedRestErrorHandler.getInstance(this);
        this.connectionNotifier = BookingConnector.getInstance(this);
        this.orderPopupManager = PopupViewFactory.getInstance(this);
        this.helper = LocationTracker.getInstance(this);
        // The date is read last; without the extra, statisticsDate keeps the value it already had.
        readDateFromIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fired after the layout is attached, so the list and progress bar lookups in
        // onViewChanged find their views.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.notifyViewChanged(this);
    }

    public static StatisticsActivity_.IntentBuilder intent(Context context) {
        return new StatisticsActivity_.IntentBuilder(context);
    }

    /**
     * Use this overload to start the screen from a platform fragment so the result goes back to
     * that fragment.
     */
    public static IntentBuilder intent(Fragment fragment) {
        return new IntentBuilder(fragment);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.statisticsList = (ListView)viewFinder.internalFindViewById(R.id.statisticsListView);
        this.loadingBar = (ProgressBar)viewFinder.internalFindViewById(R.id.progressBar);
        // initialize runs only after both views are bound; either is null if the layout lacks its
        // id.
        initialize();
    }

    private void readDateFromIntent() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey("statisticsDate")) {
                // A missing key leaves the field as it was, e.g. an intent built without
                // statisticsDate.
                this.statisticsDate = bundle.getParcelable("statisticsDate");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads the date whenever the intent is replaced; a new intent without the extra keeps
        // the old date.
        super.setIntent(newIntent);
        readDateFromIntent();
    }

    @Override
    public void showStatistics(final StatisticsEntry[] entries) {
        // Queued on the main thread, so entries produced by a background request can be shown; the
        // final array is captured by the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                StatisticsActivity_.super.showStatistics(entries);
            }
        }, 0L);
    }

    @Override
    public void requestStatistics() {
        // Starts the request on the background executor and returns at once; the results are
        // delivered later through the queued showStatistics.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StatisticsActivity_.super.requestStatistics();
                } catch (Throwable throwable) {
                    // Failures on the worker thread go to the default uncaught handler rather than
                    // vanishing in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void populateList(final StatisticsEntry[] entries) {
        // checkUiThread rejects any caller off the main thread, since populating the list touches
        // views.
        BackgroundExecutor.checkUiThread();
        super.populateList(entries);
    }

    @Override
    public void setLoadingVisibility(final int visibility) {
        // Changing the loading bar's visibility is likewise restricted to the main thread.
        BackgroundExecutor.checkUiThread();
        super.setLoadingVisibility(visibility);
    }

    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, StatisticsActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            // The fragment's activity serves as the context for building the intent, and the
            // fragment itself is kept for startForResult.
            super(fragment.getActivity(), StatisticsActivity_.class);
            this.fragment = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if(fragment != null) {
                // With a fragment set, the result is delivered to that fragment rather than to its
                // activity.
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if(context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else {
                // A non-Activity context can only start the screen plainly; requestCode is ignored
                // and no result comes back.
                context.startActivity(intent, lastOptions);
            }

            return new PostActivityStarter(context);
        }

        public IntentBuilder statisticsDate(StatisticsDate statisticsDate) {
            // Stored under "statisticsDate", the key readDateFromIntent reads back.
            return super.extra("statisticsDate", statisticsDate);
        }
    }
}
