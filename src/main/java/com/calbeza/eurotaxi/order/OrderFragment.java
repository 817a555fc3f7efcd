/*
 * Concrete fragment that wires BaseOrderFragment. In onCreate it fetches shared singletons,
 * strings and the notification service. After the view exists, it finds the list and progress bar
 * and sets up the RecyclerView. Booking runs on a background executor, and the booking result and
 * progress changes are carried to the UI thread and skipped once the fragment has no activity.
 * View-bound overrides assert they run on the UI thread, and view references are cleared in
 * onDestroyView.
 */
package com.calbeza.eurotaxi.order;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.AppSettings;
import com.calbeza.eurotaxi.OrderRepositoryFactory;
import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderFragment extends BaseOrderFragment implements HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier scope = new OnViewChangedNotifier();

    public OrderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is installed so that the listener registration inside
        // initResources attaches to scope. The previous notifier is then restored. initResources
        // runs before super.onCreate.
        OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(this.scope);
        this.initResources(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousScope);
    }

    @Override
    public <T extends android.view.View> T internalFindViewById(int resourceId) {
        // Returns null before onCreateView and after onDestroyView.
        return this.rootView == null ? null : (T) this.rootView.findViewById(resourceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the references stops the fragment from holding a destroyed view.
        this.rootView = null;
        this.orderList = null;
        this.progressBar = null;
    }

    private void initResources(Bundle savedInstanceState) {
        // getActivity() is non-null here because onCreate runs after attachment.
        Resources resources = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.inCityText = resources.getString(R.string.in_the_city);
        this.acceptedText = resources.getString(R.string.you_accepted_order);
        this.unavailableText = resources.getString(R.string.order_is_unavailable);
        this.notificationManager = (NotificationManager)this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        this.orderAdapter = OrderAdapterFactory.getInstance(this.getActivity());
        this.orderRepository = OrderRepositoryFactory.getInstance(this.getActivity());
        this.bookingService = BookingServiceFactory.getInstance(this.getActivity());
        this.settings = AppSettings.getInstance(this.getActivity());
        this.connectionManager = BookingConnector.getInstance(this.getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so listener and EventBus registration are done first. This then
        // triggers onViewChanged below.
        this.scope.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.orderList = (RecyclerView)finder.internalFindViewById(R.id.orderRecyclerView);
        this.progressBar = (ProgressBar)finder.internalFindViewById(R.id.progressBar);
        // setupRecyclerView needs both views found. If the layout lacks orderRecyclerView, it
        // fails.
        this.setupRecyclerView();
    }

    @Override
    public void onOrderBooked(final Order order, final DummyResponse response) {
        // The booking result is handled on the UI thread with no delay. It is dropped if the
        // fragment has been detached in the meantime.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                if (OrderFragment.this.getActivity() != null) {
                    OrderFragment.super.onOrderBooked(order, response);
                }

            }
        }, 0L);
    }

    @Override
    public void hideProgress() {
        // On the main thread it runs directly; from any other thread it is posted. Either way it
        // is skipped when detached. showProgress follows the same pattern.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (this.getActivity() != null) {
                super.hideProgress();
            }
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    if (OrderFragment.this.getActivity() != null) {
                        OrderFragment.super.hideProgress();
                    }

                }
            }, 0L);
        }

    }

    @Override
    public void showProgress() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (this.getActivity() != null) {
                super.showProgress();
            }
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    if (OrderFragment.this.getActivity() != null) {
                        OrderFragment.super.showProgress();
                    }

                }
            }, 0L);
        }

    }

    @Override
    void bookOrder(final Order order) {
        // The blocking book call runs off the UI thread. Any throwable is handed to the default
        // uncaught-exception handler rather than being lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderFragment.super.bookOrder(order);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }

    @Override
    void setupSwipeToBook() {
        // checkUiThread throws unless called on the UI thread. openOrder and scrollToTop below
        // apply the same check.
        BackgroundExecutor.checkUiThread();
        super.setupSwipeToBook();
    }

    @Override
    public void openOrder(Order order) {
        BackgroundExecutor.checkUiThread();
        super.openOrder(order);
    }

    @Override
    void scrollToTop() {
        BackgroundExecutor.checkUiThread();
        super.scrollToTop();
    }
}
