/*
 * Builds one route-point view. build() constructs it and calls onFinishInflate, which inflates the
 * route point layout into the view once and then notifies the listener so pointDescription gets
 * looked up. The constructor alone leaves the layout uninflated and pointDescription unset.
 */
package com.calbeza.eurotaxi.orderpopups;

import android.content.Context;
import android.view.View;

import com.calbeza.taxiLimon.R;

import me.grantland.widget.AutofitTextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoutePointPopup_ extends RoutePointPopup implements HasViews, OnViewChangedListener {
    /**
     * Prevents inflating the layout into this view a second time if onFinishInflate is called
     * again.
     */
    private boolean alreadyInflated = false;
    private final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public RoutePointPopup_(Context context) {
        super(context);
        init();
    }

    public static RoutePointPopup build(Context context) {
        RoutePointPopup_ instance = new RoutePointPopup_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            inflate(getContext(), R.layout.single_route_pont_in_popup_layout, this);
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init() {
        // This view's notifier is current only while this view registers, after which the previous
        // notifier is restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Stays null if the inflated layout has no pointDescription id.
        pointDescription = (AutofitTextView) hasViews.internalFindViewById(R.id.pointDescription);
    }
}
