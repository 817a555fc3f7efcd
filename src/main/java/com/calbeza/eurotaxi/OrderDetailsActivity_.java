/*
 * Adds service setup, intent reading, view binding and thread dispatch to TripActivity for the
 * order details screen. During onCreate a private OnViewChangedNotifier is made current, so
 * initServices can register this activity with it, fill the service fields and read the "order"
 * extra before the base onCreate runs. The previous notifier is then put back. Setting the layout
 * through any setContentView overload fires the notifier, which calls onViewChanged to look up the
 * order fragment and then call setupViews. IntentBuilder builds the launching intent with the
 * order attached as an extra.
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

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderDetailsActivity_ extends TripActivity implements HasViews, OnViewChangedListener {
    /**
     * Holds this instance's view-change listeners; it receives the registration made in
     * initServices and is fired by each setContentView overload.
     */
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current before, which is kept so it can be
        // restored; the swap must come first or initServices would register with the wrong
        // notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        // Runs before super.onCreate, so the services and the order are already set when the base
        // class's onCreate uses them.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // The layout is set only after the notifier is restored, but setContentView fires the
        // notifier field directly, so onViewChanged still runs.
        setContentView(R.layout.time_choosing_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Lets the notifier's listeners search the whole content view of this activity.
        return findViewById(id);
    }

    private void initServices(Bundle savedInstanceState) {
        Resources resources = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.unavailableText = resources.getString(R.string.action_temporary_unavailable);
        this.bookingConnector = BookingConnector.getInstance(this);
        this.bookingServiceFactory = BookingServiceFactory.getInstance(this);
        this.connectionMonitor = AppConnectionMonitor.getInstance(this);
        this.popupViewFactory = PopupViewFactory.getInstance(this);
        this.errorHandler = SharedRestErrorHandler.getInstance(this);
        this.repositoryFactory = OrderRepositoryFactory.getInstance(this);
        // The order is read last; if the intent has no extras or no "order" key, order keeps
        // whatever value it already had.
        loadOrderFromIntent();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fires onViewChanged only after the layout is attached, so the fragment lookup finds the
        // inflated container; each overload does this, so replacing the content binds again.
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

    public static IntentBuilder intent(Context context) {
        return new IntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Looks up the fragment in the platform fragment manager by its container id; the result
        // is null when nothing is there, and the cast throws ClassCastException if another
        // fragment type occupies it.
        orderFragment = (OrderFragment)findFragment(R.id.fragment);
        // setupViews runs after orderFragment is assigned so that it can use it.
        setupViews();
    }

    private Fragment findFragment(int id) {
        return getFragmentManager().findFragmentById(id);
    }

    private void loadOrderFromIntent() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey("order")) {
                this.order = (Order)bundle.getParcelable("order");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-reads the extra, so later code sees the newest order; a new
        // intent without "order" leaves the old one in place.
        super.setIntent(newIntent);
        loadOrderFromIntent();
    }

    @Override
    public void onBackPressed() {
        // Queues the base back handling on the main thread's handler with no delay, so it runs
        // after the current message finishes, even when the press arrives on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                OrderDetailsActivity_.super.onBackPressed();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final String message) {
        // checkUiThread rejects calls from any thread but the main one, so background callers must
        // switch threads before showing a message.
        BackgroundExecutor.checkUiThread();
        super.showMessage(message);
    }

    /**
     * Builds an intent aimed at OrderDetailsActivity_. startForResult uses the first launcher it
     * has: support fragment, then platform fragment, then an Activity context. Any other Context
     * falls back to startActivity, where requestCode is dropped and no result comes back.
     */
    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        public IntentBuilder(Context context) {
            super(context, OrderDetailsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if(supportFragment != null) {
                // This path passes no options, so lastOptions is not applied here.
                supportFragment.startActivityForResult(intent, requestCode);
            } else if(fragment != null) {
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            } else if(context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }

            // Returned so the caller can chain further steps on the same context after the launch.
            return new PostActivityStarter(context);
        }

        public OrderDetailsActivity_.IntentBuilder order(Order order) {
            // Stores the order under "order", the key loadOrderFromIntent reads back with
            // getParcelable.
            return super.extra("order", order);
        }
    }
}
