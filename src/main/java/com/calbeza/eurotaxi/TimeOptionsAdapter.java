/*
 * Backs the arrival-time list with a list of strings, one built-in simple_list_item_1 row per
 * item; setItems swaps the list and refreshes the view.
 */
package com.calbeza.eurotaxi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the custom arrival time list, one text row per option. The activity must be set before
 * the list asks for a row, because rows are inflated with its layout inflater.
 */
public class TimeOptionsAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<String> items;

    public void setActivity(Activity activity) {
        // Held only to reach getLayoutInflater in getView.
        this.activity = activity;
    }

    public void setItems(ArrayList<String> items) {
        // The caller's list is kept, not copied.
        this.items = items;
        notifyDataSetChanged();
    }

    public String getOption(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as an empty one.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getOption(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are the TextViews inflated below, so the cast holds for them.
        TextView row = (TextView) convertView;
        if (row == null) {
            // Passing the parent with false gives the row its layout params without attaching it;
            // the list attaches it.
            row = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        row.setText(getOption(position));
        return row;
    }
}
