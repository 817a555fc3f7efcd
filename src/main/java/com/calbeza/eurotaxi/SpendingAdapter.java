/*
 * Backs a ListView with an array of Spending: setSpendings swaps the array and refreshes the list,
 * and getView binds each position to a SpendingRowView, reusing recycled rows.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbeza.eurotaxi.model.Spending;

/**
 * Rows of a day's orders and expenses, one SpendingEntryView per spending. Each screen gets its
 * own adapter from getInstance.
 */
public class SpendingAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Empty until setSpendings, so getCount starts at 0.
     */
    private Spending[] spendings = new Spending[0];

    private SpendingAdapter(Context context) {
        this.context = context;
    }

    public static SpendingAdapter getInstance(Context context) {
        return new SpendingAdapter(context);
    }

    public void setSpendings(Spending[] spendings) {
        // The caller's array is kept, not copied.
        this.spendings = spendings;
        notifyDataSetChanged();
    }

    public Spending getSpending(int position) {
        return spendings[position];
    }

    @Override
    public int getCount() {
        return spendings.length;
    }

    @Override
    public Object getItem(int position) {
        return getSpending(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled SpendingRowView is reused; otherwise a new row is made, with false for a body
        // row where the activity's header passes true.
        SpendingRowView row = convertView instanceof SpendingRowView
                ? (SpendingRowView) convertView
                : SpendingEntryView.create(context, false);
        row.setEntry(getSpending(position));
        return row;
    }
}
