/*
 * Connects OrderQueueFragment to its resources, services and layout, and moves its work onto the
 * right threads. onCreate fills the text and service fields and registers the fragment with
 * viewBinder. onCreateView inflates order_queue_layout, then onViewCreated notifies viewBinder,
 * which runs onViewChanged to find the views, attach the click handler and call setupList.
 * reloadOrders runs in the background, while showOrders, displayItems, showProgress and
 * hideProgress are posted to the UI thread and dropped if the fragment has lost its activity.
 * onDestroyView nulls the views so loads that finish late stop early.
 */
package com.calbeza.eurotaxi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderQueueFragmentInjected
    extends OrderQueueFragment
    implements HasViews, OnViewChangedListener
{
    private View rootView;

    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public OrderQueueFragmentInjected() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap makes registerOnViewChangedListener in initServices attach this fragment to
        // viewBinder; the previous notifier is restored after super.onCreate.
        final OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(viewBinder);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousScope);
    }

    @Override
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so a lookup made then leaves
        // the fields null.
        return (T) (rootView == null ? null : rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // The base Fragment returns no view, so the layout is inflated here without attaching it
        // to container; the fragment manager adds it itself.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.order_queue_layout, container,
                    false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // Clearing these makes the null checks in the base showOrders, displayItems, showProgress
        // and hideProgress skip their work once the view is gone.
        listView = null;
        progressBar = null;
    }
    private void initServices(Bundle savedInstanceState) {

        Resources resources_ = getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        errorText = resources_.getString(R.string.error_while_loading_orders);
        todayText = resources_.getString(R.string.today);
        tomorrowText = resources_.getString(R.string.tomorrow);
        currentOrderText = resources_.getString(R.string.its_current_order);
        dataSource = OrderRepositoryFactory.getInstance(getActivity());
        orderAdapter = OrderQueueAdapter_.getInstance_(getActivity());
        connector = BookingConnector.getInstance(getActivity());
        orderStore = BookingServiceFactory.getInstance(getActivity());
        popupManager = PopupViewFactory.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each lookup is null if its id is absent from the layout. The click listener is attached
        // only when the list exists, but setupList still runs and needs listView.
        listView = ((ListView) (finder.internalFindViewById(R.id.listView)));
        progressBar = ((ProgressBar) (finder.internalFindViewById(R.id.progressBar)));

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OrderQueueFragmentInjected.this.onOrderClicked(position);
                }
            });
        }

        setupList();
    }

    @Override
    void showOrders(final BasicOrderMessage[] orders) {
        // The base showOrders touches views, so it is posted with no delay to the UI thread, even
        // when reloadOrders calls it from the background thread.
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // Activity may have ended between posting and the runnable execution.
                    if (getActivity() != null) {
                        OrderQueueFragmentInjected.super.showOrders((orders));
                    }
                }
            }, 0L);
    }

    @Override
    void displayItems(final Object[] items) {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // Activity may have ended between posting and the runnable execution.
                    if (getActivity() != null) {
                        OrderQueueFragmentInjected.super.displayItems((items));
                    }
                }
            }, 0L);
    }

    @Override
    void showProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // Activity may have ended between posting and the runnable execution.
                    if (getActivity() != null) {
                        OrderQueueFragmentInjected.super.showProgress();
                    }
                }
            }, 0L);
    }

    @Override
    void hideProgress() {
        UiThreadExecutor.runTask("", new Runnable() {
                @Override
                public void run() {
                    // Activity may have ended between posting and the runnable execution.
                    if (getActivity() != null) {
                        OrderQueueFragmentInjected.super.hideProgress();
                    }
                }
            }, 0L);
    }

    @Override
    void reloadOrders() {
        // The whole base reloadOrders, including the orderStore read, runs off the UI thread. Its
        // calls to showProgress, displayItems and showOrders go back through the overrides here
        // and are posted to the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
                @Override
                public void execute() {
                    try {
                        OrderQueueFragmentInjected.super.reloadOrders();
                    } catch (Throwable e) {
                        // A failure in the background task goes to the default uncaught exception
                        // handler instead of staying on the executor thread.
                        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                    }
                }
            });
    }

    @Override
    void showError(String message) {
        // showError must run on the UI thread, and checkUiThread raises if it does not. It is
        // reached from the base showOrders, which runs on the UI thread through the posted task.
        BackgroundExecutor.checkUiThread();
        super.showError((message));
    }
}
