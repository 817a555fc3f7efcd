/*
 * Lazily builds one repository for the process: getInstance creates it on the first call from the
 * caller's application context and hands that same object, with its orders, to every later caller.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Single OrderRepository for the app, holding the application context.
 */
public final class OrderRepositoryFactory
    extends OrderRepository
{
    private static OrderRepositoryFactory instance;
    private Context appContext;

    private OrderRepositoryFactory(Context appContext)
    {
        this.appContext = appContext;
    }

    /**
     * Created on first use. The instance is assigned before initialize runs.
     */
    public static OrderRepositoryFactory getInstance(Context context)
    {
        if (instance == null)
        {
            OnViewChangedNotifier componentscope = OnViewChangedNotifier.replaceNotifier(null);
            instance = new OrderRepositoryFactory(context.getApplicationContext());
            instance.initialize();
            OnViewChangedNotifier.replaceNotifier(componentscope);
        }
        return instance;
    }

    private void initialize()
    {
        // Gives the inherited context field the application context that accept passes to
        // Order.fromMessage.
        context = appContext;
    }
}
