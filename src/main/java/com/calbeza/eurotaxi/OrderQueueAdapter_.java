/*
 * Unlike the other single-instance classes in this package, getInstance_ keeps no static instance
 * and does not switch to the application context.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Builds an OrderQueueAdapter for an activity. Each call gives a new adapter: it holds the
 * activity it was made for, whose inflater builds its header rows.
 */
public final class OrderQueueAdapter_
    extends OrderQueueAdapter
{
    private Context context_;

    private OrderQueueAdapter_(Context context)
    {
        this.context_ = context;
    }

    public static OrderQueueAdapter_ getInstance_(Context context)
    {
        OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
        OrderQueueAdapter_ instance = new OrderQueueAdapter_(context);
        instance.init_();
        OnViewChangedNotifier.replaceNotifier(componentscope);
        return instance;
    }

    private void init_()
    {
        context = context_;
        // Order matters here: the inherited context is assigned before initInflater is called.
        initInflater();
    }
}
