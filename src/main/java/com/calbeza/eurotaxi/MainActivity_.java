/*
 * Subclass of MainActivity that injects strings, a color, the power service and helper singletons
 * before the base onCreate. Once the layout is set, it binds the pager, the tab strip and the
 * overlay, then calls startWork. Order updates and the timeout message are posted to the UI
 * thread. Order and sector loading, and the error-then-logout path, run on a background executor.
 * A few methods only assert they are on the UI thread. The nested builder produces intents for
 * this class.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.connector.AppConnectionMonitor;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.eurotaxi.utils.DialogHelper;
import com.calbeza.eurotaxi.utils.NonSwipeableViewPager;
import com.calbeza.eurotaxi.utils.SectorProviderFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Same scoping as in LoginActivity_: the registration in injectFields must reach
        // viewInjector, and the outer notifier is restored after super.onCreate.
        OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(viewInjector);
        injectFields(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousScope);
        // startWork in onViewChanged therefore runs after MainActivity's onCreate, with viewPager,
        // tabLayout and overlayView bound.
        setContentView(R.layout.activity_main);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return findViewById(resId);
    }

    /**
     * Runs before super.onCreate, so each field assigned here is set when MainActivity's onCreate
     * reads it.
     */
    private void injectFields(Bundle savedInstanceState) {
        Resources resources = getResources();
        preferences = new PreferenceStore(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        airScreenTitle = resources.getString(R.string.air);
        tripScreenTitle = resources.getString(R.string.trip);
        orderScreenTitle = resources.getString(R.string.orders);
        officeScreenTitle = resources.getString(R.string.office);
        twitterScreenTitle = resources.getString(R.string.twitter_news);
        defaultToastMessage = resources.getString(R.string.action_temporary_unavailable);
        backgroundColor = ContextCompat.getColor(this, R.color.layout_background_color);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        serverConnector = BookingServiceFactory.getInstance(this);
        sectorMap = SectorProviderFactory.getInstance(this);
        connectionMonitor = AppConnectionMonitor.getInstance(this);
        orderCounter = CounterProvider.getInstance(this);
        eventRegistry = SharedRestErrorHandler.getInstance(this);
        stateStore = DialogHelper.getInstance(this);
        permissionChecker = ContextHelper.getInstance(this);
        startupHelper = AppSettings.getInstance(this);
        orderRepository = OrderRepositoryFactory.getInstance(this);
        orderPopupController = PopupViewFactory.getInstance(this);
        sessionConnector = BookingConnector.getInstance(this);
        secondarySessionConnector = BookingConnector.getInstance(this);
        notificationHelper = LocationTracker.getInstance(this);
        // Runs before super.onCreate and before the layout is set, so viewPager, tabLayout and
        // overlayView are not yet bound here.
        goToTab(1);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies after the layout is in place, so the view lookups
        // in onViewChanged find the inflated views.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    public static MainActivityIntentBuilder intent(Context context) {
        return new MainActivityIntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        viewPager = (NonSwipeableViewPager) finder.internalFindViewById(R.id.viewpager);
        tabLayout = (TabLayout) finder.internalFindViewById(R.id.sliding_tabs);
        overlayView = (ViewGroup) finder.internalFindViewById(R.id.lock_of_using_app_layout);
        // Runs on every setContentView call, not once per activity, so setting a layout again
        // rebinds the views and repeats startWork.
        startWork();
    }

    @Override
    void updateCurrentOrder() {
        // Posted with zero delay, so the base update runs on a later main-loop turn even when
        // called from the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                MainActivity_.super.updateCurrentOrder();
            }
        }
        , 0L);
    }

    @Override
    void onAcceptedOrders(final BasicOrderMessage orders[]) {
        // The array reference is captured, not copied, so changes the caller makes to it before
        // the post runs are seen by the base method. The same holds for onOrdersUpdated.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                MainActivity_.super.onAcceptedOrders(orders);
            }
        }
        , 0L);
    }

    @Override
    void onOrdersUpdated(final BasicOrderMessage orders[]) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                MainActivity_.super.onOrdersUpdated(orders);
            }
        }
        , 0L);
    }

    @Override
    public void showTimeoutMessage() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                MainActivity_.super.showTimeoutMessage();
            }
        }
        , 0L);
    }

    @Override
    void refreshAcceptedOrders() {
        // Runs off the main thread. A Throwable from the base method is handed to the default
        // uncaught exception handler instead of vanishing inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainActivity_.super.refreshAcceptedOrders();
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    void showErrorAndLogout(final String details, final String message) {
        // Returns at once while the base method runs in the background.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainActivity_.super.showErrorAndLogout(details, message);
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    public void loadSectors() {
        // loadSectors and loadPendingOrders, like the other background tasks here, have empty
        // serials. They are not ordered relative to each other and can overlap.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainActivity_.super.loadSectors();
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    void loadPendingOrders() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    MainActivity_.super.loadPendingOrders();
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {
        // Throws if reached off the main thread, so callers on network or background threads must
        // post to the UI thread first. logout, storeOrders and onTemporaryError follow the same
        // rule.
        BackgroundExecutor.checkUiThread();
        super.onOrderRemoved(message);
    }

    @Override
    void logout() {
        BackgroundExecutor.checkUiThread();
        super.logout();
    }

    @Override
    void storeOrders(BasicOrderMessage orders[]) {
        BackgroundExecutor.checkUiThread();
        super.storeOrders(orders);
    }

    @Override
    public void onTemporaryError(String message) {
        BackgroundExecutor.checkUiThread();
        super.onTemporaryError(message);
    }

    /**
     * Builds an Intent that targets MainActivity_, so starting it runs the field injection and
     * view binding above rather than bare MainActivity.
     */
    public static class MainActivityIntentBuilder
        extends ActivityIntentBuilder<MainActivityIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the result comes back to that activity. Any other context
            // falls back to startActivity, which ignores requestCode.
            if(supportFragment != null)
                supportFragment.startActivityForResult(intent, requestCode);
            else
            if(fragment != null)
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            else
                context.startActivity(intent, lastOptions);
            return new PostActivityStarter(context);
        }

        public MainActivityIntentBuilder(Context context) {
            super(context, com.calbeza.eurotaxi.MainActivity_.class);
        }
    }
}
