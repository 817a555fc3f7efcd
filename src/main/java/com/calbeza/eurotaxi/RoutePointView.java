/*
 * Row view for one route point: bind shows the title in the Scada font and, when showPin is set, a
 * start or destination pin icon. titleView and pinView are not assigned here; a subclass such as
 * RoutePointItemView must set them before bind runs.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.taxiLimon.R;

public class RoutePointView extends LinearLayout {
    Context context;
    TextView titleView;
    ImageView pinView;

    boolean isStart;
    boolean showPin;

    public RoutePointView(Context context, boolean showPin) {
        super(context);

        this.context = context;
        this.showPin = showPin;
    }

    public void bind(String title, boolean isStart) {
        this.isStart = isStart;

        titleView.setText(title);
        titleView.setTypeface(FontLoader.getTypeface("fonts/Scada-Regular.ttf", context));

        // Visibility is set in both branches, so a recycled row never keeps the pin state of its
        // previous use.
        if (!showPin) {
            pinView.setVisibility(View.GONE);
        } else {
            pinView.setVisibility(View.VISIBLE);
            if (isStart) {
                pinView.setImageResource(R.drawable.start_point_icon);
            } else {
                pinView.setImageResource(R.drawable.destination_point_icon);
            }
        }
    }
}
