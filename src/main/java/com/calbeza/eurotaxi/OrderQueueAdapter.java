/*
 * Feeds a ListView from an Object array that mixes String date headers and Order rows.
 * getItemViewType maps String to 0 and Order to 1, so a recycled view is only offered back for a
 * row of the same kind. Header rows use an inflated layout that caches its TextView in the view's
 * tag; order rows use an OrderItemView. initInflater must run before the first header is drawn,
 * and it needs the context to be an Activity.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.taxiLimon.R;

public class OrderQueueAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	boolean showPrice = true;

	public void initInflater(){
		mInflater = ((Activity)context).getLayoutInflater();
	}

	Context context;
	Object[] items;
	
	@Override
	public int getCount() {
		return items == null ? 0:items.length;
	}

	public void setItems(Object[] items){
		this.items = items;
	}
	
	public void setShowPrice(boolean value){
		this.showPrice = value;
	}
	
	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (getItem(position) instanceof String){
			return 0;
		} else if (getItem(position) instanceof Order){
			return 1;
		}
		// Any other item, including null, stops drawing with this exception.
		throw new IllegalStateException("Found object of the wrong type in the orderQueue. In position: " + position);
	}
	
	@Override
	public int getViewTypeCount() {
		// Three types are reported, although only 0 and 1 are ever returned.
		return 3;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object item = getItem(position);
		
		switch(getItemViewType(position)){
		case 0: {
			TextView tv = null;
			if (convertView == null){
				convertView = mInflater.inflate(R.layout.date_layout_in_order_queue, null, true);
				tv = (TextView) convertView.findViewById(R.id.mainTextView);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}
			
			tv.setText((String) item);
			break;
		}
		case 1: {
			if (convertView == null || !(convertView instanceof OrderItemView)){
				convertView = InflatingOrderItemView.createOrderItemView(context,false, false, showPrice);
			}
			((OrderItemView) convertView).setOrder((Order) item);
			// The minimum height is 60 dp in pixels, with densityDpi / 160 as the scale; on a 320
			// dpi screen that is 120 pixels.
			convertView.setMinimumHeight((int)(60.0f * (context.getResources().getDisplayMetrics().densityDpi / 160f)));
			break;
		}
		default:
			break;
		}
		
		return convertView;

	}
}
