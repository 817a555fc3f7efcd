/*
 * Hosts the main tabbed screen: a pager of order-list, trip, order-queue and office fragments,
 * plus a fifth tab when a config instance exists. It binds to a background service and reacts to
 * server, connection, counter and REST-error callbacks. startWork registers this activity as a
 * listener and builds the tabs. When the user is logged on and no relog is needed, it also fetches
 * remote config and binds the service. Work that needs the service is queued by
 * runWhenServiceReady and run once onServiceConnected sets backgroundService, which also receives
 * the order and status saved across recreation. Several server callbacks end in showErrorAndLogout
 * with a reason code.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calbeza.eurotaxi.adapters.ReportPagerAdapter;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ConnectionMonitor;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.counter.CounterManager;
import com.calbeza.eurotaxi.enums.FragmentType;
import com.calbeza.eurotaxi.events.CounterEvent;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.model.OrderStatus;
import com.calbeza.eurotaxi.model.RoundSector;
import com.calbeza.eurotaxi.model.TabName;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.NonSwipeableViewPager;
import com.calbeza.eurotaxi.utils.SectorProvider;
import com.calbeza.eurotaxi.utils.StateStore;
import com.calbeza.taxiLimon.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements ConnectionMonitor.ConnectionListener,
        ServerConnector.ServerConnectorListener,
        ConnectionManager.ConnectionListener,
        CounterManager.OrderCounterListener,
        RestErrorHandler.RestErrorListener,
        NonSwipeableViewPager.PagerDelegate {

    /**
     * Used both as the log tag and as the key under which saveTabState and onRestoreInstanceState
     * keep the tab index in the state store.
     */
    static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Null means the activity holds no service reference. startWork or onServiceConnected set it,
     * and logout, showErrorAndLogout and onDestroy clear it, so most callers check for null first.
     */
    BackgroundService backgroundService;

    RemoteConfig startupHelper;

    OrderRepository orderRepository;

    OrderPopupManager orderPopupController;

    ConnectionManager sessionConnector;

    String airScreenTitle;
    String tripScreenTitle;
    String orderScreenTitle;
    String officeScreenTitle;
    String twitterScreenTitle;
    int backgroundColor;

    ConnectionManager secondarySessionConnector;
    NotificationHelper notificationHelper;

    String defaultToastMessage;
    PowerManager powerManager;
    AppState preferences;

    protected NonSwipeableViewPager viewPager;

    protected TabLayout tabLayout;
    protected ViewGroup overlayView;

    private ReportPagerAdapter tabAdapter;

    /**
     * Restored from saved state and handed to the service in onServiceConnected; if nothing was
     * restored, null is handed over.
     */
    Order currentOrder;
    OrderStatus lastStatus;


    public ServerConnector serverConnector;
    public SectorProvider sectorMap;


    ConnectionMonitor connectionMonitor;
    CounterManager orderCounter;
    RestErrorHandler eventRegistry;

    protected StateStore stateStore;
    AuthManager permissionChecker;

    public MainFragment orderListFragment;
    public OrderFragment tripFragment;
    public TweetListFragment extraFragment;
    /**
     * Created lazily on the first deferred call and set back to null once drained, so null means
     * nothing is waiting.
     */
    ArrayDeque<Runnable> pendingRunnables;
    public OrderQueueFragment ordersFragment;
    public SettingsFragment officeFragment;

    /**
     * -1 means no tab request is waiting; handleActivityExtra sets it and setupFragments applies
     * and resets it.
     */
    private int pendingTab = -1;
    /**
     * Volatile because the Timer thread in onBackPressed resets it while the UI thread reads it.
     */
    private volatile boolean exitPending = false;
    boolean leftApp = false;
    boolean resumed = false;

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Logger.debug(TAG + ".lifecycle", "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);

        // Clearing after super drops everything the framework just saved, so the bundle carries
        // only the keys written below.
        savedInstanceState.clear();

        savedInstanceState.putInt("currentTabIndex", tabLayout.getSelectedTabPosition());
        // When unbound, nulls are stored so a later restore reads a null status and order rather
        // than stale values.
        if (backgroundService != null) {
            savedInstanceState.putSerializable("lastStatus", backgroundService.orderStatus);
            savedInstanceState.putParcelable("currentOrder", backgroundService.getOrder());
        } else {
            savedInstanceState.putSerializable("lastStatus", null);
            savedInstanceState.putParcelable("currentOrder", null);
        }

        // Relies on setupFragments having already created tripFragment.
        Bundle tripBundle = tripFragment.saveState();
        savedInstanceState.putBundle("tripFragmentData", tripBundle);
    }

    /**
     * Persists the selected tab outside the instance bundle; onDestroy calls it and
     * onRestoreInstanceState reads it back.
     */
    private void saveTabState() {
        Bundle bundle = new Bundle();
        bundle.putInt("currentTabIndex", tabLayout.getSelectedTabPosition());
        stateStore.save(TAG, bundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Bundle savedState = stateStore.load(TAG);

        // the tab index kept in the state store wins over the one in the saved bundle
        int currentTabIndex = savedState.getInt("currentTabIndex", -1);
        // -1 means the store had no index, so the bundle's value is used instead; getInt yields 0
        // when the bundle lacks it too.
        if (currentTabIndex == -1) {
            currentTabIndex = savedInstanceState.getInt("currentTabIndex");
        }

        viewPager.setCurrentItem(currentTabIndex, true);
        lastStatus = (OrderStatus) savedInstanceState.getSerializable("lastStatus");
        currentOrder = savedInstanceState.getParcelable("currentOrder");
        if (backgroundService != null) {
            // Detaches the service from this activity; onServiceConnected attaches it again.
            backgroundService.mainActivity = null;
        }

        if (tripFragment != null) {
            Bundle tripFragmentData = savedInstanceState.getBundle("tripFragmentData");
            tripFragment.restoreState(tripFragmentData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG + ".lifecycle", "onCreate");

        super.onCreate(savedInstanceState);

        // Registers for CounterEvent delivery to onEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            // The pager is only moved when the view is already available at this point.
            if (viewPager != null) {
                viewPager.setCurrentItem(savedInstanceState.getInt("currentTabIndex"), true);
            }
            lastStatus = (OrderStatus) savedInstanceState.getSerializable("lastStatus");
            currentOrder = savedInstanceState.getParcelable("currentOrder");
        }
        if (backgroundService != null) {
            backgroundService.mainActivity = null;
        }

        // Launch extras may request a specific tab, the same as in onNewIntent.
        handleActivityExtra(getIntent().getExtras());
    }

    /**
     * Acts only when extras exist, the user is logged on, the "activity" extra matches the
     * fragment type name and the fifth tab is configured. pendingTab stays 4 so that
     * setupFragments can apply it again once the tabs exist.
     */
    private void handleActivityExtra(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        boolean loggedOn = preferences.isLoggedOn().get();
        if (!loggedOn) {
            return;
        }

        String activityExtra = bundle.getString("activity");
        if (activityExtra != null && activityExtra.equals(FragmentType.twitter_fragment.toString())) {
            if (TwitterConfig.instance != null) {
                pendingTab = 4;
                goToTab(pendingTab);
            }
        }
    }

    /**
     * Runs the task at once when the service is held, otherwise queues it; queued tasks run in
     * insertion order in onServiceConnected.
     */
    public void runWhenServiceReady(Runnable runnable) {
        if (backgroundService != null)
            runnable.run();
        else {
            if (pendingRunnables == null) {
                pendingRunnables = new ArrayDeque<>();
            }
            pendingRunnables.add(runnable);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.debug(TAG + ".lifecycle", "onNewIntent");
        super.onNewIntent(intent);

        String action = intent.getAction();
        if ("GO_TO_TIME_CHOOSING".equals(action)) {

            // A missing orderId defaults to 0. The order is looked up now, but showing it waits
            // until the service is bound.
            long orderId = intent.getLongExtra("orderId", 0);
            final Order requestedOrder = orderRepository.findById(orderId);
            runWhenServiceReady(new Runnable() {
                @Override
                public void run() {
                    showOrder(requestedOrder);
                }
            });
        }
        // This local shadows the field of the same name and reads the service's live order; an
        // unbound service counts as no order.
        Order currentOrder = backgroundService == null ? null : backgroundService.getOrder();
        // A timeout only logs out when no order is in progress; with an order, nothing happens
        // here.
        if ("CONNECTION_TIMED_OUT".equals(action) && currentOrder == null) {
            showErrorAndLogout("CONNECTION_TIMED_OUT", null);
        }
        handleActivityExtra(intent.getExtras());
    }

    /**
     * Listeners are registered before the tabs are built, and the tabs must exist before
     * refreshAfterLogin, which uses orderListFragment.
     */
    public void startWork() {
        Logger.debug(TAG, "startWork");

        sessionConnector.addListener(this);
        eventRegistry.addListener(this);
        serverConnector.addListener(this);

        connectionMonitor.addListener(this);
        orderCounter.addListener(this);

        setupFragments();

        boolean isLoggedOn = preferences.isLoggedOn().get();
        boolean isRelogRequired = preferences.isRelogRequired().get();

        Logger.debug(TAG, "startWork, isLoggedOn=" + isLoggedOn);
        if (isLoggedOn && !isRelogRequired) {
            startupHelper.fetchRemoteConfig();
            // An already running service is used at once, so refreshes start before binding
            // finishes; binding still follows so onServiceConnected attaches this activity and
            // drains queued work.
            if (BackgroundService.getInstance() != null) {
                backgroundService = BackgroundService.getInstance();
                refreshAfterLogin();
                loadSectors();
            }
            bindService(BackgroundService_.intent(getApplication()).get(), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Tab positions are 0 to 3 for the fixed fragments and 4 for the optional one, which
     * goToTab(4) in handleActivityExtra assumes.
     */
    private void setupFragments() {
        final List<Fragment> fragments = new ArrayList<>();

        Bundle firstTabBundle = new Bundle();
        firstTabBundle.putString("fragment_title", airScreenTitle);
        orderListFragment = new OrderPresentationFragment();
        orderListFragment.setArguments(firstTabBundle);
        orderListFragment.setRetainInstance(true);
        fragments.add(orderListFragment);

        Bundle secondTabBundle = new Bundle();
        secondTabBundle.putString("fragment_title", tripScreenTitle);
        tripFragment = new TripFragment_();
        tripFragment.setRetainInstance(true);
        tripFragment.setArguments(secondTabBundle);
        tripFragment.setActive(true);
        fragments.add(tripFragment);

        Bundle thirdTabBundle = new Bundle();
        thirdTabBundle.putString("fragment_title", orderScreenTitle);
        ordersFragment = new OrderQueueFragmentInjected();
        ordersFragment.setArguments(thirdTabBundle);
        ordersFragment.setRetainInstance(true);
        fragments.add(ordersFragment);

        Bundle fourthTabBundle = new Bundle();
        fourthTabBundle.putString("fragment_title", officeScreenTitle);
        officeFragment = new OfficeFragment();
        officeFragment.setArguments(fourthTabBundle);
        officeFragment.setRetainInstance(true);
        fragments.add(officeFragment);

        // The fifth fragment is only created when the config instance exists; otherwise
        // extraFragment stays as it was.
        if (TwitterConfig.instance != null) {
            Bundle fifthTabBundle = new Bundle();
            fifthTabBundle.putString("fragment_title", twitterScreenTitle);
            extraFragment = new ExtraFragment();
            extraFragment.setArguments(fifthTabBundle);
            fragments.add(extraFragment);
        }

        tabAdapter = new ReportPagerAdapter(getFragmentManager(), MainActivity.this, fragments);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(tabAdapter);
        viewPager.setDelegate(this);

        tabLayout.setupWithViewPager(viewPager);
        // Each fragment in the list must implement OnDataChangedListener, or the cast below fails.
        // Data is refreshed before the pager moves.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                OnDataChangedListener fragment = (OnDataChangedListener) fragments.get(tabLayout.getSelectedTabPosition());
                fragment.onDataChanged();
                viewPager.setCurrentItem(tabLayout.getSelectedTabPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Applies a tab request that arrived before the pager had its adapter.
        if (pendingTab != -1) {
            goToTab(pendingTab);
            pendingTab = -1;
        }
    }

    /**
     * On connection, it passes the saved status and order to the service, marks it started and
     * runs any queued tasks. Disconnection is only logged.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.warn(TAG + ".lifecycle", "onServiceDisconnected: Shouldn't ever disconnect from local service");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            BackgroundService.LocalBinder extractedBinder = (BackgroundService.LocalBinder) binder;
            Logger.debug(TAG + ".lifecycle", "onServiceConnected");
            backgroundService = extractedBinder.getService();
            backgroundService.mainActivity = MainActivity.this;
            // Restored state flows into the service here, so a recreated activity hands back the
            // order it saved.
            backgroundService.orderStatus = lastStatus;
            backgroundService.setOrder(currentOrder);
            backgroundService.started = true;
            if (pendingRunnables != null) {
                Logger.debug(TAG, "Running scheduledMethods");
                // Queued tasks such as showOrder or updateCurrentOrder run only after the fields
                // above are set, so they see the service's order.
                for (Runnable runnable : pendingRunnables)
                    runnable.run();
                pendingRunnables = null;
            }
        }
    };

    /**
     * With no service, or with an order already held, only the list is refreshed. With a bound
     * service and no order, accepted orders are fetched so the service can pick one up.
     */
    void updateCurrentOrder() {
        Logger.debug(TAG, "Updating current order");
        if (backgroundService == null || backgroundService.getOrder() != null) {
            orderListFragment.onRefresh();
        } else {
            refreshAcceptedOrders();
        }
    }

    void refreshAcceptedOrders() {
        BasicOrderMessage[] acceptedOrders = serverConnector.api.getAcceptedOrders();
        onAcceptedOrders(acceptedOrders);
    }

    /**
     * An unbound service ends the call early. A null or empty array only refreshes the list; for
     * example, an array of length 3 refreshes and then passes all three orders to the service.
     */
    void onAcceptedOrders(BasicOrderMessage[] acceptedOrders) {
        if (backgroundService == null)
            return;

        if (acceptedOrders != null) {
            Log.i(TAG, "Downloaded accepted orders. acceptedOrders.length() = " + acceptedOrders.length);
            Logger.debug(TAG, "Downloaded accepted orders. acceptedOrders.length() = " + acceptedOrders.length);
        }
        orderListFragment.onRefresh();
        if (acceptedOrders != null && acceptedOrders.length > 0) {
            backgroundService.updateCurrentOrder(acceptedOrders);
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(TAG + ".lifecycle", "onResume");
        super.onResume();
        // Popups are enabled on every resume, but onPause disables them only while the service is
        // held.
        orderPopupController.enabled = true;
        resumed = true;
        leftApp = false;

        boolean isLoggedOn = preferences.isLoggedOn().get();
        boolean isRelogRequired = preferences.isRelogRequired().get();

        Logger.debug(TAG, "onResume, isLoggedOn=" + isLoggedOn);
        // The login screen is started, but the rest of this method still runs with the logged-on
        // value read above.
        if (!isLoggedOn || isRelogRequired) {
            LoginActivity_.intent(this).start();
        }
        // Clears leftover popups whenever a service instance exists, bound or not.
        if (BackgroundService.getInstance() != null)
            orderPopupController.removeAllPopups();

        String[] missingPermissions = permissionChecker.getMissingPermissions();
        // Any missing permission while logged on logs out with the NO_PERMISSIONS code and no
        // message.
        if (missingPermissions.length != 0 && isLoggedOn) {
            String reason = null;
            showErrorAndLogout("NO_PERMISSIONS", reason);
        }
    }

    @Override
    protected void onPause() {
        Logger.debug(TAG + ".lifecycle", "onPause");
        super.onPause();

        resumed = false;
        if (backgroundService != null)
            orderPopupController.enabled = false;
    }

    public void showOrder(Order order) {
        orderListFragment.onOrderSelected(order);
    }

    @Override
    protected void onDestroy() {
        Logger.debug(TAG + ".lifecycle", "onDestroy");
        // The tab index is saved before super.onDestroy, while tabLayout still reports the
        // selection.
        EventBus.getDefault().unregister(this);

        saveTabState();
        super.onDestroy();

        sessionConnector.removeListener(this);

        serverConnector.removeListener(this);
        eventRegistry.removeListener(this);
        connectionMonitor.removeListener(this);
        orderCounter.removeListener(this);

        // Unbinds only when a service is held, so an unbound activity skips unbindService.
        if (backgroundService != null) {
            backgroundService.mainActivity = null;
            unbindService(serviceConnection);
        }
        backgroundService = null;
    }

    @Override
    public void onBackPressed() {

        // Exits on a second press within 2000 ms. For example, a press at t shows the toast and
        // sets exitPending; a press before t+2000 reaches super, while a later one shows the toast
        // again.
        boolean backStackEmpty = getSupportFragmentManager().getBackStackEntryCount() == 0;
        if (!backStackEmpty || exitPending) {
            super.onBackPressed();
        } else {
            Toast.makeText(MainActivity.this, R.string.click_to_exit, Toast.LENGTH_SHORT).show();
            exitPending = true;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * Requires a held service; it is not checked for null here.
     */
    public void stopBackgroundWork() {
        backgroundService.stopConnector();
    }

    /**
     * Touch interception is decided by whichever fragment is on the current page.
     */
    @Override
    public boolean shouldInterceptTouch(MotionEvent event) {
        int index = viewPager.getCurrentItem();
        OnDataChangedListener item = (OnDataChangedListener) tabAdapter.getItem(index);
        return item.shouldInterceptTouch(event);
    }

    /**
     * A cancellation clears the service's order (when bound) only when the ids match, but it
     * always switches to tab 2.
     */
    @Override
    public void onOrderUpdated(UpdateOrderMessage updatedOrder) {
        // Statuses are compared by string value; any status other than "cancelled" is ignored.
        if (updatedOrder.status.equals("cancelled")) {
            if (backgroundService != null && backgroundService.getOrder() != null) {
                if (backgroundService.getOrder().orderId == updatedOrder.orderId) {
                    backgroundService.setOrder(null);
                }
            }
            goToTab(2);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        this.leftApp = true;
        super.onUserLeaveHint();
    }

    /**
     * The service logs out before the reference is dropped; then it is unbound and stopped, the
     * login screen starts and the pager returns to the AIR tab. It needs a held service.
     */
    void logout() {
        backgroundService.logout();
        backgroundService = null;
        preferences.isLoggedOn().put(false);

        unbindService(serviceConnection);
        Intent service = new Intent(MainActivity.this, BackgroundService_.class);
        stopService(service);

        LoginActivity_.intent(this).start();
        goToTab(TabName.AIR.ordinal());
    }

    void showErrorAndLogout(String reason, String errorMessage) {
        // LogoutHelper gets the reason code, the connectors and the optional message that goes
        // with the reason.
        new LogoutHelper(this).logout(reason, serverConnector, connectionMonitor, errorMessage);
        // Unbinds only when bound, as onDestroy does.
        if (backgroundService != null) {
            unbindService(serviceConnection);
        }
        backgroundService = null;
    }

    @Override
    public void onAuthenticationError(AuthenticationInfo error) {
    }

    @Override
    public void onRawMessage(JSONObject json) {
        // Any raw server message makes the pager adapter rebuild its pages.
        tabAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onSackDriver(String reason) {
        showErrorAndLogout("SACK_DRIVER", reason);
    }

    @Override
    public void onNewOrder(NewOrderMessage order) {
    }

    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage keepAlive) {
    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage removedOrder) {
    }

    /**
     * Orders are stored at once, but the current-order check waits until the service is bound.
     */
    void onOrdersUpdated(BasicOrderMessage[] orders) {
        storeOrders(orders);
        runWhenServiceReady(new Runnable() {
            @Override
            public void run() {
                updateCurrentOrder();
            }
        });
    }

    /**
     * A null array only refreshes the list. The finally block refreshes even if converting one
     * order throws; the exception still propagates and later orders go unstored.
     */
    void storeOrders(BasicOrderMessage[] orders) {
        if (orders == null) {
            orderListFragment.onRefresh();
            return;
        }

        try {
            for (BasicOrderMessage order : orders) {
                Order internalOrder = Order.fromMessage(order, this);
                orderRepository.store(internalOrder);
            }
        } finally {
            orderListFragment.onRefresh();
        }
    }

    /**
     * A null result keeps the sectors already shown.
     */
    public void loadSectors() {
        double[] sectors = serverConnector.api.getSectors();
        if (sectors != null) {
            showSectors(sectors);
        }
    }

    /**
     * Replaces every sector with one RoundSector per value; an empty array leaves the map empty.
     */
    public void showSectors(double[] sectors) {
        sectorMap.clear();
        for (double sector : sectors) {
            RoundSector value = new RoundSector(sector);
            sectorMap.add(value);
        }
    }

    /**
     * Pending orders take the same path as pushed updates, so storing and the current-order check
     * stay in one place.
     */
    void loadPendingOrders() {
        BasicOrderMessage[] orders = serverConnector.api.getPendingOrders();
        onOrdersUpdated(orders);
    }

    /**
     * Used both on startup with a running service and after login.
     */
    private void refreshAfterLogin() {
        orderListFragment.onMenuClick();
        loadPendingOrders();
    }

    @Override
    public void onLoggedIn(boolean needToStartService) {
        // "UNKNOWN" is only used in the log line when no call sign is stored.
        String callSign = preferences.getCallSign().getOr("UNKNOWN");
        Logger.debug(TAG, "onLogin. callSign = " + callSign + ", needToStartService = " + needToStartService);
        // Binds only when the caller says the service must start; the refreshes below run either
        // way.
        if (needToStartService) {
            bindService(BackgroundService_.intent(getApplication()).get(), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        refreshAfterLogin();
        loadSectors();
    }

    @Override
    public void onClearImei(String imei) {
        // The IMEI value is passed as the logout message.
        showErrorAndLogout("CLEAR_IMEI", imei);
    }

    @Override
    public void onTemporaryError(String errorMessage) {
        // The error text is ignored; the same default message is always shown.
        Toast.makeText(getApplicationContext(), defaultToastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * With an order in progress, the driver stays logged in and only sees a message. An unbound
     * service counts as having no order.
     */
    @Override
    public void onConnectionLost() {
        if (backgroundService == null || backgroundService.getOrder() == null) {
            showErrorAndLogout("CONNECTION_TIMED_OUT", null);
        } else {
            showTimeoutMessage();
        }
    }

    public void showTimeoutMessage() {
        // Shown as a popup through notificationHelper instead of logging the driver out.
        String message = this.getResources().getString(R.string.inform_driver_connection_timed_out);
        notificationHelper.showPopupMessage(message, false);
    }

    /**
     * Pager errors are logged rather than thrown, so callers such as onEvent and logout never fail
     * on a tab switch.
     */
    public void goToTab(int index) {
        try {
            viewPager.setCurrentItem(index, true);
        } catch (Exception e) {
            Logger.error(TAG, "Failed to go to the" + index + "tab, window is probably not active", e);
        }
    }

    /**
     * Runs on the main thread, so CounterEvents posted from any thread can move the pager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CounterEvent event) {
        goToTab(event.getTabIndex());
    }

    /**
     * A missing overlay view is ignored; hiding uses GONE, so the overlay also gives up its layout
     * space.
     */
    @Override
    public void setOverlayVisible(boolean visible) {
        if (overlayView == null)
            return;

        overlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
