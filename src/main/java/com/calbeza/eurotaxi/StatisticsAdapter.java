/*
 * Backs a ListView with an array of StatisticsEntry: setEntries swaps the array and refreshes the
 * list, and getView binds each position to a StatisticsRowView, reusing recycled rows.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbeza.eurotaxi.model.StatisticsEntry;

/**
 * Rows of the statistics list, one StatisticsEntryView per entry. Each screen gets its own adapter
 * from getInstance, since stacked statistics screens show different entries.
 */
public class StatisticsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Empty until setEntries, so getCount starts at 0.
     */
    private StatisticsEntry[] entries = new StatisticsEntry[0];

    private StatisticsAdapter(Context context) {
        this.context = context;
    }

    public static StatisticsAdapter getInstance(Context context) {
        return new StatisticsAdapter(context);
    }

    public void setEntries(StatisticsEntry[] entries) {
        // The caller's array is kept, not copied.
        this.entries = entries;
        notifyDataSetChanged();
    }

    public StatisticsEntry getEntry(int position) {
        return entries[position];
    }

    @Override
    public int getCount() {
        return entries.length;
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the array changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled StatisticsRowView is reused and rebound; any other view, or none, gets a new
        // row from StatisticsEntryView.create.
        StatisticsRowView row = convertView instanceof StatisticsRowView
                ? (StatisticsRowView) convertView
                : StatisticsEntryView.create(context, false);
        row.setEntry(getEntry(position));
        return row;
    }
}
