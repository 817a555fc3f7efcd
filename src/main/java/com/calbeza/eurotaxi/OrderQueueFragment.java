/*
 * Shows the driver the queue of orders, grouped by day. reloadOrders clears the list and passes
 * everything orderStore.orders.getAll() returns to showOrders. showOrders turns the messages into
 * Orders, sorts them and puts a date header String before the first order of each new day.
 * displayItems gives that mixed array to the adapter and keeps it in orderItems, which
 * onOrderClicked and onOrderUpdated index by list position. setupList needs listView,
 * orderAdapter, connector and popupManager already set; it registers the fragment for connection
 * events, and onDetach removes it again.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ConnectionManager;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.connector.messages.ReceiveKeepAliveMessage;
import com.calbeza.eurotaxi.connector.messages.RemoveOrderMessage;
import com.calbeza.eurotaxi.connector.messages.UpdateOrderMessage;
import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.orderpopups.OrderPopupManager;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

public class OrderQueueFragment extends Fragment  implements OnDataChangedListener, ConnectionManager.ConnectionListener {
	private static final String logTag = OrderQueueFragment.class.getCanonicalName();
	ListView listView;
	ProgressBar progressBar;
	OrderQueueAdapter orderAdapter;
	OrderRepository dataSource;
	ConnectionManager connector;
	OrderPopupManager popupManager;
	BackgroundService orderService;
	ServerConnector orderStore;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Logger.log(logTag + ".lifecycle", "onCreate");
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		Logger.log(logTag + ".lifecycle","onDestroy");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		Logger.log(logTag + ".lifecycle","onPause");
	}
	
	/**
	 * Starts empty, so an update that arrives before the first load loops over nothing and falls
	 * through to a reload.
	 */
	private Object[] orderItems = new Object[]{};
	
	String errorText;
	String todayText;
	String tomorrowText;
	String currentOrderText;
	
	@Override
	public void onResume(){
		super.onResume();
		Logger.log(logTag + ".lifecycle","onResume");
		reloadOrders();
	}
	
    void setupList(){
    	orderAdapter.setShowPrice(true);
    	listView.setAdapter(orderAdapter);
    	// Open popups are removed only while a BackgroundService instance exists.
    	if (BackgroundService.getInstance() != null){
    		popupManager.removeAllPopups();
    	}
    	connector.addListener(this);
    	reloadOrders();
    }
    
    public void onOrderClicked(final int position) {
    	// Header rows are Strings, so taps on them are ignored.
    	if (!(orderItems[position] instanceof Order)){
    		return;
    	}
    	orderService = BackgroundService.getInstance();
    	Order o = (Order)orderItems[position];
    	Order currentOrder = orderService == null ? null : orderService.getOrder();
    	// Orders match by orderId; tapping the service's current order shows a toast instead of
    	// opening its details.
    	if (currentOrder != null && o.orderId == currentOrder.orderId){
    		Toast.makeText(App.getContext(), currentOrderText, Toast.LENGTH_SHORT).show();
    	} else {
    		OrderDetailsActivity_.intent(getActivity()).order(o).start();
    	}
    }
    
    @Override
    public boolean shouldInterceptTouch(MotionEvent ev) {
		return true;
	}
    
    /**
     * Compares the dd:MM:yy strings of order i and the order before it, so i must be at least 1.
     * Two orders without an arrival time both format to the no_data string and so count as the
     * same day.
     */
    boolean isSameDayAsPrevious(ArrayList<Order> orders, int i){
    	String day1 = formatDate(orders.get(i).timeOfArrival);
    	String day2 = formatDate(orders.get(i - 1).timeOfArrival);
    	return day1 != null && day2 != null ? day1.equals(day2) : (day1 == null && day2 == null);
    }
    
    void reloadOrders(){
		showProgress();
		// Empties the list before the read, so the old rows are not shown while the new ones load.
		displayItems(new ArrayList<Order>().toArray());
		showOrders(orderStore.orders.getAll());
    }

    void showOrders(BasicOrderMessage[] orders){
    	// A load that ends after the tab's views were destroyed (the driver left the tab) is dropped.
    	if (listView == null) {
    		return;
    	}
    	hideProgress();
    	ArrayList<Object> rows = new ArrayList<Object>();
    	
    	// A null array leaves the emptied list with no error shown; a null entry instead shows
    	// errorText and keeps the list empty.
    	if (orders == null){
    		return;
    	}
    	
    	ArrayList<Order> newOrders = new ArrayList<Order>();
    	for (int i = 0; i < orders.length; i++) {
    		if (orders[i] == null){
    			showError(errorText);
    			return;
    		}
    		// With no activity, the messages are skipped and the list ends up without orders.
    		if (getActivity() != null) {
    			newOrders.add(Order.fromMessage(orders[i], getActivity()));
    		}
    	}
    	// A header is added at each change of day between neighbours, so this sort must keep each
    	// day's orders together or a day gets two headers.
    	Collections.sort(newOrders);
    	
    	for (int i = 0; i < newOrders.size(); i++) {
    		if (i == 0 || !isSameDayAsPrevious(newOrders, i)) {
    			Date date = newOrders.get(i).timeOfArrival;
    			// Orders without an arrival time get no header. For example, orders today at 10:00
    			// and 15:00 and tomorrow at 09:00 give the rows: today header, order, order,
    			// tomorrow header, order.
    			if (date != null) {
    				String day = (String) android.text.format.DateFormat.format("dd", date);
    				String month = (String) android.text.format.DateFormat.format("MMMM", date);
    				month = month.toUpperCase();
    				String year = (String) android.text.format.DateFormat.format("yyyy", date);

    				if (isToday(newOrders.get(i))) {
    					rows.add(todayText + " - " + day + " " + month + " " + year);
    				} else if (isTomorrow(newOrders.get(i))) {
    					rows.add(tomorrowText + " - " + day + " " + month + " " + year);
    				} else {
    					rows.add(day + " " + month + " " + year);
    				}
    			}
    		}
    		rows.add(newOrders.get(i));
    	}
    	displayItems(rows.toArray());
    }

    void displayItems(Object[] items){
    	if (listView == null) {
    		return;
    	}
    	orderItems = items;
    	orderAdapter.setItems(orderItems);
    	orderAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        connector.removeListener(this);
        Logger.log(logTag + ".lifecycle","onDetach");
    }


	void showProgress() {
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility(View.VISIBLE);
	}
	
	void hideProgress() {
		if (progressBar == null) {
			return;
		}
		progressBar.setVisibility(View.INVISIBLE);
	}

	void showError(String message) {
		Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * A null date gives the no_data string, so isToday and isTomorrow return false for orders
	 * without an arrival time.
	 */
	public String formatDate(Date date) {
		if (date != null) {
			SimpleDateFormat df = new SimpleDateFormat("dd:MM:yy");
			return df.format(date);
		} else
			return getString(R.string.no_data);
	}

	public boolean isToday(Order item) {
		String currentDate = formatDate(new Date());
		String itemDate = formatDate(item.timeOfArrival);
		return currentDate.equals(itemDate);
	}

	/**
	 * Tomorrow is taken as the calendar day of now plus 24 hours.
	 */
	public boolean isTomorrow(Order item) {
		Date now = new Date();
		long nowms = now.getTime();
		Date tomorrow = new Date(nowms + DateUtils.DAY_IN_MILLIS);
		String tomorrowDate = formatDate(tomorrow);
		String itemDate = formatDate(item.timeOfArrival);
		return tomorrowDate.equals(itemDate);
	}
	
	@Override
	public void onOrderUpdated(UpdateOrderMessage message) {
		// A cancelled order triggers a full reload. message.status must not be null here.
		if (message.status.equals("cancelled")) {
			reloadOrders();
		} else {
			Order updatedOrder = Order.fromMessage(message, getActivity());
			for (int i = 0; i < orderItems.length; i++) {
				// An update for an order already listed replaces it in place under its existing
				// header. An unknown orderId falls back to a full reload, which also rebuilds the
				// grouping.
				if (orderItems[i] instanceof Order && ((Order)(orderItems[i])).orderId == updatedOrder.orderId) {
					orderItems[i] = updatedOrder;
					displayItems(orderItems);
					return;
				}
			}
			reloadOrders();
		}
	}

	@Override
	public void onOrderRemoved(RemoveOrderMessage message) {

	}
	
	@Override
	public void onDataChanged()
	{

	}
	
	@Override
	public void onAuthError(String message) {

	}

	@Override
	public void onNewOrder(NewOrderMessage message) {

	}

	@Override
	public void onClosed(String reason) {

	}

	@Override
	public void onKeepAlive(ReceiveKeepAliveMessage message) {

	}

	@Override
	public void onStatusMessage(String payload) {

	}

	@Override
	public void onRawMessage(JSONObject json) {

	}
}
