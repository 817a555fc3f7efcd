/*
 * Adds window setup, service wiring, intent reading, view binding and thread dispatch to
 * HostActivity for the time choosing screen. Before the base onCreate, initServices registers with
 * this instance's notifier, sets the services, makes the window full screen, reads the
 * "outsideAction" and "orderId" extras and drops the title bar. The time choosing layout is then
 * set, and onViewChanged looks up the order fragment and calls setupViews. showChooser and
 * hideChooser are queued on the main thread, and showMessage accepts only main-thread calls.
 * IntentBuilder attaches both extras for the launch.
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
import android.view.Window;
import android.view.WindowManager;

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TimeChooserActivity_ extends HostActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The returned notifier is restored after the base onCreate, so registration in
        // initServices stays on this instance's notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        // Window setup and the extras must come before super.onCreate and before any content is
        // set, which this call order ensures.
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
        // Content is added only here, after the title feature was requested, and it fires
        // onViewChanged through the overridden setContentView.
        setContentView(R.layout.time_choosing_activity);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void initServices(Bundle savedInstanceState) {
        Resources resources = getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.unavailableText = resources.getString(R.string.action_temporary_unavailable);
        this.bookingConnector = BookingConnector.getInstance(this);
        this.repositoryFactory = OrderRepositoryFactory.getInstance(this);
        this.bookingServiceFactory = BookingServiceFactory.getInstance(this);
        this.connectionMonitor = AppConnectionMonitor.getInstance(this);
        this.popupViewFactory = PopupViewFactory.getInstance(this);
        this.errorHandler = SharedRestErrorHandler.getInstance(this);
        // Passing the same value as flag and mask turns full screen on and leaves every other
        // window flag as it was.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        readIntentExtras();
        // Android accepts window features only before content is
        // added, so this must stay ahead of the setContentView at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Fired after the layout is attached, so the fragment lookup in onViewChanged finds the
        // container.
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
        // The fragment is looked up in the platform fragment manager; the cast throws
        // ClassCastException if another fragment type occupies the container.
        this.orderFragment = (OrderFragment)findFragment(R.id.fragment);
        // setupViews runs after orderFragment is assigned so it can use it.
        this.setupViews();
    }

    private Fragment findFragment(int id) {
        return getFragmentManager().findFragmentById(id);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey("outsideAction")) {
                // getSerializable returns Object, so the value is cast to ArrivalOption; another
                // stored type under this key throws ClassCastException.
                this.outsideAction = (ArrivalOption)bundle.getSerializable("outsideAction");
            }

            // orderId is set only when the key exists, so an intent without it leaves the previous
            // id instead of storing getLong's default of 0.
            if(bundle.containsKey("orderId")) {
                this.orderId = bundle.getLong("orderId");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A replaced intent re-reads both extras; keys the new intent lacks keep their old values.
        readIntentExtras();
    }

    @Override
    void showChooser() {
        // Queued on the main thread's handler even when already on it, so showing the chooser
        // happens after the current message.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                TimeChooserActivity_.super.showChooser();
            }
        }, 0L);
    }

    @Override
    void hideChooser() {
        // Hiding is queued the same way, so show and hide calls keep the order in which they were
        // queued.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                TimeChooserActivity_.super.hideChooser();
            }
        }, 0L);
    }

    @Override
    public void showMessage(final String message) {
        // checkUiThread rejects calls from any thread but the main one.
        BackgroundExecutor.checkUiThread();
        super.showMessage(message);
    }

    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private android.support.v4.app.Fragment supportFragment;
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, TimeChooserActivity_.class);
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

        public TimeChooserActivity_.IntentBuilder outsideAction(ArrivalOption outsideAction) {
            // Stored under "outsideAction", which readIntentExtras reads back with
            // getSerializable.
            return super.extra("outsideAction", outsideAction);
        }

        public TimeChooserActivity_.IntentBuilder orderId(long orderId) {
            // Stored as a long under "orderId", matching the getLong read in readIntentExtras.
            return super.extra("orderId", orderId);
        }
    }
}
