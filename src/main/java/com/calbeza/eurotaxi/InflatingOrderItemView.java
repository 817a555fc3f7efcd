/*
 * Builds an order row view in code. The constructor loads two strings and a background color into
 * the OrderItemView fields. createOrderItemView then calls onFinishInflate, which inflates
 * order_item_view into this view and notifies viewBinder; viewBinder calls onViewChanged, which
 * assigns the child view fields that setOrder uses. A view made with the constructor alone has
 * null child fields until onFinishInflate runs, so setOrder would fail on it.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbeza.taxiLimon.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InflatingOrderItemView
    extends OrderItemView
    implements HasViews, OnViewChangedListener
{
    /**
     * Set on the first onFinishInflate call, so later calls skip inflating and binding and the
     * layout is added to this view only once.
     */
    private boolean inflated = false;

    private final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public InflatingOrderItemView(Context context, boolean compactRoutes,
            boolean showDate, boolean showPrice)
    {
        super(context, compactRoutes, showDate, showPrice);
        initResources();
    }

    public static OrderItemView createOrderItemView(Context context,
            boolean compactRoutes, boolean showDate, boolean showPrice)
    {
        final InflatingOrderItemView view = new InflatingOrderItemView(context, compactRoutes, showDate, showPrice);
        view.onFinishInflate();
        return view;
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.order_item_view, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void initResources() {
        // Swapping in viewBinder makes registerOnViewChangedListener below attach this view to
        // viewBinder rather than to whichever notifier was current. Restoring the previous
        // notifier at the end keeps other views being set up unaffected.
        final OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(viewBinder);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        counterText = resources_.getString(R.string.counter_small);
        tomorrowText = resources_.getString(R.string.tomorrow_brackets);
        defaultBackgroundColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.order_item_background_color);
        OnViewChangedNotifier.replaceNotifier(previousScope);
    }

    @Override
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T extends View> T internalFindViewById(int id) {
        // The cast to T is unchecked, so a view of the wrong class for an id surfaces as a
        // ClassCastException at the typed cast in onViewChanged.
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A lookup returns null if the id is absent from order_item_view, and setOrder then fails
        // when it uses that field.
        sosTextView = ((TextView) (finder.internalFindViewById(R.id.sosTextView)));
        timeTextView = ((TextView) (finder.internalFindViewById(R.id.timeTextView)));
        routeLayout = ((LinearLayout) (finder.internalFindViewById(R.id.orderLinearLayout)));
        orderLayout = ((RelativeLayout) (finder.internalFindViewById(R.id.orderRelativeLayout)));
        priceTextView = ((TextView) (finder.internalFindViewById(R.id.priceTextView)));
        tipTextView = ((TextView) (finder.internalFindViewById(R.id.tipTextView)));
        paymentTypeImage = ((ImageView) (finder.internalFindViewById(R.id.paymentTypeImage)));
    }
}
