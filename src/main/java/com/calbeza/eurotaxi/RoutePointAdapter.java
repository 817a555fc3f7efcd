/*
 * Array adapter that shows route point strings as RoutePointView rows. The first row is marked as
 * the start and has the prefix appended.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.calbeza.taxiLimon.R;

public class RoutePointAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final String[] items;
    private final String prefix;

    /**
     * A null items array becomes empty and a null prefix becomes "", so getView never sees null
     * for either.
     */
    public RoutePointAdapter(Context context, String[] items, String prefix) {
        super(context, R.layout.single_route_point_layout,
                items == null ? new String[0] : items);
        this.context = context;
        this.items = items == null ? new String[0] : items;
        this.prefix = prefix == null ? "" : prefix;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        RoutePointView itemView;
        if (view == null) {
            // New rows are always built with the pin shown; recycled views are reused as they are.
            itemView = RoutePointItemView.create(context, true);
        } else {
            itemView = (RoutePointView) view;
        }

        String value = items[position];
        // prefix is never null after the constructor, so the first row always gets a space and the
        // prefix appended. With prefix "X", "Main St" shows as "Main St X".
        if (position == 0 && prefix != null) {
            value = value + " " + prefix;
        }
        itemView.bind(value, position == 0);

        return itemView;
    }
}
