/*
 * Adds nothing to its parent: the only constructor hands the order straight to the parent's.
 */
package com.calbeza.eurotaxi.bus.events;

import com.calbeza.eurotaxi.model.Order;

/**
 * Another name for events.orders.OrderRemovedEvent, which is the one posted and subscribed to.
 */
public class OrderRemovedEvent extends com.calbeza.eurotaxi.events.orders.OrderRemovedEvent {
    public OrderRemovedEvent(Order order) {
        super(order);
    }
}
