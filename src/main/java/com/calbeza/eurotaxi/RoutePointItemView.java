/*
 * RoutePointView subclass that inflates single_route_point_layout into itself and finds its title
 * and pin views. create builds the view and calls onFinishInflate at once. That call inflates the
 * layout, and viewNotifier then calls onViewChanged, which assigns titleView and pinView.
 * RoutePointView.bind works only after this, so instances should come from create.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbeza.taxiLimon.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoutePointItemView extends RoutePointView implements HasViews, OnViewChangedListener {

    private boolean inflated = false;
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public RoutePointItemView(Context context, boolean showPin) {
        super(context, showPin);
        RoutePointItemView.this.initViewHooks();
    }

    public static RoutePointView create(Context context, boolean showPin) {
        RoutePointItemView instance = new RoutePointItemView(context, showPin);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {

        // The inflated flag stops a second onFinishInflate, such as one from the framework, from
        // inflating the layout twice.
        if(!inflated) {

            inflated = true;
            inflate(getContext(), R.layout.single_route_point_layout, this);

            viewNotifier.notifyViewChanged(RoutePointItemView.this);

        }

        super.onFinishInflate();

    }

    private void initViewHooks() {

        // Makes viewNotifier the current notifier just long enough to register this view as its
        // listener, then restores the previous notifier. This puts the registration on this view's
        // own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);

        OnViewChangedNotifier.registerOnViewChangedListener(RoutePointItemView.this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews view) {
        titleView = (TextView) view.internalFindViewById(R.id.pointDescription);
        pinView = (ImageView) view.internalFindViewById(R.id.pin);
    }
}
