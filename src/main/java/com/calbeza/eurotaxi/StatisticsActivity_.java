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

import org.a.a.a.e;

/**
 * Subclass of OrderHistoryActivity that fills labels, adapter and services, reads the requested
 * date and binds the statistics list.
 */
public final class StatisticsActivity_ extends OrderHistoryActivity implements org.a.a.c.a_2, org.a.a.c.b_2 {
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is current only while fields are filled and super.onCreate runs. The
        // previous value is restored before setContentView.
        org.a.a.c.c_2 previous = org.a.a.c.c_2.a(notifier);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.a.a.c.c_2.a(previous);
        setContentView(R.layout.statistics_layout);
    }

    @Override
    public <T extends View> T a(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle arguments) {
        Resources resources = getResources();
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
        // Each field takes the string on its right whatever its name says. For example, callSign
        // holds R.string.day, licensePlate R.string.income and title R.string.penalty.
        this.callSign = resources.getString(R.string.day);
        this.licensePlate = resources.getString(R.string.income);
        this.driverName = resources.getString(R.string.expenses);
        this.phoneNumber = resources.getString(R.string.total);
        this.brand = resources.getString(R.string.trips);
        this.title = resources.getString(R.string.penalty);
        this.errorMessage = resources.getString(R.string.action_temporary_unavailable);
        this.emptyText = resources.getString(R.string.commission);
        this.subtitle = resources.getString(R.string.some_order_was_updated);
        this.fromDate = resources.getString(R.string.unknown_addresses);
        this.toDate = resources.getString(R.string.was_cancelled);
        this.summary = resources.getString(R.string.order);
        this.adapter = StatisticsAdapter.getInstance(this);
        this.messageConnector = AppConnectionMonitor.getInstance(this);
        this.connector = BookingServiceFactory.getInstance(this);
        this.syncManager = SharedRestErrorHandler.getInstance(this);
        this.connectionNotifier = BookingConnector.getInstance(this);
        this.orderPopupManager = PopupViewFactory.getInstance(this);
        this.helper = LocationTracker.getInstance(this);
        // The date is read before super.onCreate, so the base class sees it there.
        readDateFromIntent();
        // Runs during field setup, before super.onCreate and before any layout is set.
        setEmptyVisibility(8);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        notifier.a((org.a.a.c.a_2) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        notifier.a((org.a.a.c.a_2) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        notifier.a((org.a.a.c.a_2) this);
    }

    public static StatisticsActivity_.IntentBuilder builder(Context context) {
        return new StatisticsActivity_.IntentBuilder(context);
    }

    /**
     * Used when a framework fragment opens this screen, so the result goes back to that fragment.
     */
    public static IntentBuilder builder(Fragment fragment) {
        return new IntentBuilder(fragment);
    }

    @Override
    public void a(org.a.a.c.a_2 viewFinder) {
        this.statisticsList = (ListView)viewFinder.a(R.id.statisticsListView);
        this.loadingBar = (ProgressBar)viewFinder.a(R.id.progressBar);
        // initialize runs once both the list and the progress bar are looked up. Either is null if
        // its id is missing from the layout.
        initialize();
    }

    private void readDateFromIntent() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // Without extras or the "statisticsDate" key, statisticsDate keeps its current value.
            if(bundle.containsKey("statisticsDate")) {
                this.statisticsDate = (StatisticsDate)bundle.getParcelable("statisticsDate");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent rereads the date. A missing key leaves the previous date in place.
        readDateFromIntent();
    }

    @Override
    public void showStatistics(final StatisticsEntry[] entries) {
        // entries is final so the Runnable can capture it. The super call is qualified to avoid
        // re-entering this override.
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                StatisticsActivity_.super.showStatistics(entries);
            }
        }, 0L);
    }

    @Override
    public void requestStatistics() {
        org.a.a.a_2.a(new org.a.a.a_2.a_3("", 0L, "") {
            @Override
            public void a() {
                try {
                    StatisticsActivity_.super.requestStatistics();
                } catch (Throwable throwable) {
                    // Failures from the request reach the default uncaught-exception handler with
                    // the current thread rather than being swallowed.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }
        });
    }

    @Override
    public void populateList(final StatisticsEntry[] entries) {
        org.a.a.a_2.a();
        super.populateList(entries);
    }

    @Override
    public void setLoadingVisibility(final int visibility) {
        org.a.a.a_2.a();
        super.setLoadingVisibility(visibility);
    }

    public static class IntentBuilder extends org.a.a.a.a_2<IntentBuilder> {
        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, StatisticsActivity_.class);
        }

        public IntentBuilder(Fragment fragment) {
            // The fragment's activity becomes the context. getActivity() is null until the
            // fragment is attached, so build only from an attached fragment.
            super(fragment.getActivity(), StatisticsActivity_.class);
            this.fragment = fragment;
        }

        @Override
        public e a(int requestCode) {
            // The fragment set by the fragment constructor takes precedence over the context.
            // Without any fragment or Activity, the request code is dropped.
            if(supportFragment != null) {
                supportFragment.startActivityForResult(c, requestCode);
            } else if(fragment != null) {
                fragment.startActivityForResult(c, requestCode, a);
            } else if(b instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)b, c, requestCode, a);
            } else {
                b.startActivity(c, a);
            }

            return new e(b);
        }

        public IntentBuilder setStatisticsDate(StatisticsDate statisticsDate) {
            // Stored under "statisticsDate", the key readDateFromIntent reads.
            return super.a("statisticsDate", statisticsDate);
        }
    }
}
