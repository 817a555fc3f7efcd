/*
 * Creates a fresh OrderAdapter subclass on every call, wiring its context and repository and
 * loading the orders before returning it.
 */
package com.calbeza.eurotaxi.order;

import android.content.Context;

import com.calbeza.eurotaxi.OrderRepositoryFactory;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Builds an OrderAdapter filled from the app's OrderRepository. Each call gives a new adapter,
 * since each order list fragment shows its own RecyclerView and loads the orders afresh.
 */
public final class OrderAdapterFactory
    extends OrderAdapter
{
    private Context context_;

    private OrderAdapterFactory(Context context)
    {
        this.context_ = context;
    }

    public static OrderAdapterFactory getInstance(Context context)
    {
        // Setup runs with no view notifier active, and the caller's notifier is put back
        // afterwards.
        OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
        OrderAdapterFactory instance = new OrderAdapterFactory(context);
        instance.initialize();
        OnViewChangedNotifier.replaceNotifier(componentscope);
        return instance;
    }

    private void initialize()
    {
        context = context_;
        // Must be assigned before loadOrders, which reads the repository's orders.
        orderRepository = OrderRepositoryFactory.getInstance(context_);
        loadOrders();
    }
}
