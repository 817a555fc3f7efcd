/*
 * Immutable EventBus message carrying the order with its new details; subscribers replace their
 * copy of it with this one.
 */
package com.calbeza.eurotaxi.events.orders;

import com.calbeza.eurotaxi.model.Order;

/**
 * An order already in the OrderRepository was stored again with new details.
 */
public class OrderUpdatedEvent {
    private final Order order;

    public OrderUpdatedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
