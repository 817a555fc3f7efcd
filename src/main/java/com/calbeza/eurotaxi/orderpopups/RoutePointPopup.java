/*
 * Plain row view; all inflation and view binding happen in RoutePointPopup_.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.widget.LinearLayout;

import me.grantland.widget.AutofitTextView;

/**
 * One route point row of an order popup. RoutePointPopup_ inflates
 * single_route_pont_in_popup_layout into it and binds pointDescription.
 */
public class RoutePointPopup extends LinearLayout {
    /**
     * Null until RoutePointPopup_ binds it, so read it only on a built row.
     */
    AutofitTextView pointDescription;

    public RoutePointPopup(Context context) {
        super(context);
    }
}
