/*
 * Adds resource strings, services, intent reading, view binding and thread dispatch to
 * StatisticsDailyOrdersBaseActivity for the daily spendings screen. Before the base onCreate,
 * initServices registers with this instance's notifier, loads nine label and message strings,
 * fetches the spending adapter and collaborators and reads the "statisticsDate" extra. The order
 * queue layout is then set, and onViewChanged binds the list and progress bar and calls
 * setupViews. loadSpendings runs on a background executor, displaySpendings is queued on the main
 * thread, and setViewVisibility and onSpendingsLoaded accept only main-thread calls.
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
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StatisticsDailyOrdersActivity_ extends StatisticsDailyOrdersBaseActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the previous notifier to restore later; the swap must precede initServices so the
        // registration goes to this instance.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        // Runs before super.onCreate so the strings, services and date are set while it executes.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Setting the layout through the overridden setContentView triggers view binding.
        setContentView(R.layout.order_queue_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle arguments) {
        Resources resources = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Strings are resolved once from the activity's resources, before the base onCreate runs.
        this.timeLabel = resources.getString(R.string.time);
        this.commentLabel = resources.getString(R.string.comment);
        this.sumLabel = resources.getString(R.string.sum);
        this.gainLabel = resources.getString(R.string.gain);
        this.updatedMessage = resources.getString(R.string.some_order_was_updated);
        this.unknownAddressesMessage = resources.getString(R.string.unknown_addresses);
        this.cancelledMessage = resources.getString(R.string.was_cancelled);
        this.unavailableText = resources.getString(R.string.action_temporary_unavailable);
        this.orderLabel = resources.getString(R.string.order);
        this.connectionMonitor = AppConnectionMonitor.getInstance(this);
        // The spending adapter is fetched before the list exists, so it is ready when setupViews
        // runs after binding.
        this.adapter = SpendingAdapter.getInstance(this);
        this.popupViewFactory = PopupViewFactory.getInstance(this);
        this.errorHandler = SharedRestErrorHandler.getInstance(this);
        this.bookingConnector = BookingConnector.getInstance(this);
        this.locationTracker = LocationTracker.getInstance(this);
        this.bookingServiceFactory = BookingServiceFactory.getInstance(this);
        // Read last; if the intent carries no "statisticsDate", the field keeps its previous
        // value.
        readDateFromIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires onViewChanged only once the layout is attached, so the lookups find the list and
        // progress bar.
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

    public static StatisticsDailyOrdersActivity_.IntentBuilder intent(Context context) {
        return new StatisticsDailyOrdersActivity_.IntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.listView = (ListView)viewFinder.internalFindViewById(R.id.listView);
        this.progressBar = (ProgressBar)viewFinder.internalFindViewById(R.id.progressBar);
        // setupViews runs after both fields are assigned; either is null when the layout lacks its
        // id.
        setupViews();
    }

    private void readDateFromIntent() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey("statisticsDate")) {
                // getParcelable returns the stored StatisticsDate directly, so no cast is needed
                // here.
                this.statisticsDate = bundle.getParcelable("statisticsDate");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replaced intent re-reads the date; one without the extra keeps the old date.
        readDateFromIntent();
    }

    @Override
    public void displaySpendings(final Spending[] spendings) {
        // Queued on the main thread, so spendings loaded on a worker thread can be shown; the
        // array is captured by the Runnable.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                StatisticsDailyOrdersActivity_.super.displaySpendings(spendings);
            }
        }, 0L);
    }

    @Override
    public void loadSpendings(final String date) {
        // The day is loaded on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    StatisticsDailyOrdersActivity_.super.loadSpendings(date);
                } catch (Throwable throwable) {
                    // Any Throwable from loading goes to the process's default uncaught handler
                    // instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void setViewVisibility(final int visibility) {
        // checkUiThread rejects calls made off the main thread, because visibility changes touch
        // views.
        BackgroundExecutor.checkUiThread();
        super.setViewVisibility(visibility);
    }

    @Override
    public void onSpendingsLoaded(final Spending[] spendings) {
        // Handling loaded spendings is also restricted to the main thread, so callers on a worker
        // thread must queue it first.
        BackgroundExecutor.checkUiThread();
        super.onSpendingsLoaded(spendings);
    }

    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, StatisticsDailyOrdersActivity_.class);
        }

        /**
         * Launch order is support fragment, platform fragment, Activity context, then a plain
         * startActivity that ignores requestCode and returns no result.
         */
        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if(supportFragment != null) {
                supportFragment.startActivityForResult(intent, requestCode);
            } else if(fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if(context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }

            return new PostActivityStarter(context);
        }

        public StatisticsDailyOrdersActivity_.IntentBuilder statisticsDate(StatisticsDate statisticsDate) {
            // Stored under "statisticsDate", the key readDateFromIntent reads back.
            return super.extra("statisticsDate", statisticsDate);
        }
    }
}
