/*
 * Shows the order list in a RecyclerView: a tap opens the order through the parent fragment, and a
 * right swipe books it. While its view exists, it listens on the EventBus for store events and
 * mirrors each addition, update and removal into the adapter. Its collaborators and views are not
 * set here; OrderFragment fills them in onCreate and after the view is created. The
 * ConnectionListener callbacks all do nothing.
 */
package com.calbeza.eurotaxi.order;

import android.app.Fragment;
import android.app.NotificationManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.calbeza.eurotaxi.OrderPresentationFragment;
import com.calbeza.eurotaxi.OrderRepository;
import com.calbeza.eurotaxi.RemoteConfig;
import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.events.orders.OrderAddedEvent;
import com.calbeza.eurotaxi.events.orders.OrderRemovedEvent;
import com.calbeza.eurotaxi.events.orders.OrderUpdatedEvent;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class BaseOrderFragment extends Fragment implements ConnectionManager.ConnectionListener {
    public static final String TAG = BaseOrderFragment.class.getCanonicalName();
    String acceptedText;
    ConnectionManager connectionManager;
    ServerConnector bookingService;
    String inCityText;
    LinearLayoutManager layoutManager;
    OrderAdapter orderAdapter;
    RecyclerView orderList;
    OrderRepository orderRepository;
    ProgressBar progressBar;
    NotificationManager notificationManager;
    RemoteConfig settings;
    String unavailableText;

    public BaseOrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG + ".lifecycle", "onCreateView");
        return inflater.inflate(R.layout.order_processing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Logger.debug(TAG + ".lifecycle", "onViewCreated");
        // connectionManager must already be set. Both registrations are undone in onDestroyView,
        // so each view registers once and stops receiving events once it is gone.
        this.connectionManager.addListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug(TAG + ".lifecycle", "onDestroyView");
        this.connectionManager.removeListener(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG + ".lifecycle", "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG + ".lifecycle", "onPause");
    }

    /**
     * orderList, orderAdapter and settings must be set before this runs. Add and remove animations
     * use the same configured duration.
     */
    void setupRecyclerView() {
        this.layoutManager = new LinearLayoutManager(this.getActivity());
        this.orderList.setLayoutManager(this.layoutManager);
        this.orderList.getItemAnimator().setAddDuration(this.settings.getOrderAnimationDurationMs());
        this.orderList.getItemAnimator().setRemoveDuration(this.settings.getOrderAnimationDurationMs());
        this.orderAdapter.setOnItemClickListener(new PhotoClickListener() {
            @Override
            public void onPhotoClick(View view, int position, int row, int width) {
                // A tap is ignored while the list is disabled, which showProgress does. With the
                // click-delay setting on, it is also ignored while the list animates.
                if ((!BaseOrderFragment.this.settings.isOnOrderClickDelayEnabled() || !BaseOrderFragment.this.orderList.isAnimating()) && BaseOrderFragment.this.orderList.isEnabled()) {
                    BaseOrderFragment.this.openOrder(BaseOrderFragment.this.orderAdapter.getOrder(position));
                }
            }
        });
        this.orderList.setAdapter(this.orderAdapter);
        this.setupSwipeToBook();
    }

    void setupSwipeToBook() {
        // No drag flags and only the right-swipe flag. onMove returning false keeps rows from
        // being reordered.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The swiped row is not removed here. It leaves only when the store's
                // OrderRemovedEvent arrives after a successful booking.
                Order order = BaseOrderFragment.this.orderAdapter.getOrder(viewHolder.getAdapterPosition());
                BaseOrderFragment.this.bookOrder(order);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(this.orderList);
    }

    public void openOrder(Order order) {
        // The parent must be an OrderPresentationFragment, or the cast throws.
        OrderPresentationFragment orderPresentation = (OrderPresentationFragment)this.getParentFragment();
        orderPresentation.onOrderSelected(order);
    }

    void bookOrder(Order order) {
        if (order != null) {
            // The booking call blocks until it returns; OrderFragment runs it off the UI thread. A
            // null order is only logged.
            DummyResponse response = this.bookingService.api.book(order.orderId);
            this.onOrderBooked(order, response);
        } else {
            Logger.debug(TAG, "Order already booked");
        }

    }

    /**
     * A null response leaves the store and the notification untouched. The notification id is
     * orderId cast to int, so 4294967297 becomes 1.
     */
    public void onOrderBooked(Order order, DummyResponse response) {
        if (response != null) {
            // The store's OrderRemovedEvent takes the row out (onEvent below).
            this.orderAdapter.orderRepository.removeOrder(order);
            this.notificationManager.cancel((int)order.orderId);
        }

    }

    public void hideProgress() {
        // The list is disabled while progress shows, which blocks taps.
        this.progressBar.setVisibility(View.INVISIBLE);
        this.orderList.setEnabled(true);
    }

    public void showProgress() {
        this.progressBar.setVisibility(View.VISIBLE);
        this.orderList.setEnabled(false);
    }

    /**
     * Scrolls only when position 0 is first and its top is flush, that is, when the list already
     * sits at the top. A new row at position 0 then comes into view, while a user who has scrolled
     * down keeps their place.
     */
    void scrollToTop() {
        int firstItem = this.layoutManager.findFirstVisibleItemPosition();
        View firstItemView = this.layoutManager.findViewByPosition(firstItem);
        if (firstItemView != null && firstItemView.getTop() == 0 && firstItem == 0) {
            this.orderList.scrollToPosition(0);
        }

    }

    /**
     * MAIN mode delivers on the UI thread, where adapter changes must happen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderAddedEvent event) {
        this.orderAdapter.addOrder(event.getOrder());
        this.scrollToTop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderUpdatedEvent event) {
        this.orderAdapter.updateOrder(event.getOrder());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OrderRemovedEvent event) {
        this.orderAdapter.removeOrder(event.getOrder());
    }

    /**
     * These listener methods are required by the interface and do nothing. List changes arrive
     * only through the EventBus events above.
     */
    @Override
    public void onKeepAlive(ReceiveKeepAliveMessage message) {

    }

    @Override
    public void onNewOrder(NewOrderMessage message) {

    }

    @Override
    public void onOrderUpdated(UpdateOrderMessage message) {

    }

    @Override
    public void onOrderRemoved(RemoveOrderMessage message) {

    }

    @Override
    public void onAuthError(String message) {

    }

    @Override
    public void onClosed(String message) {

    }

    @Override
    public void onStatusMessage(String message) {

    }

    @Override
    public void onRawMessage(JSONObject jsonObject) {

    }
}
