/*
 * Immutable EventBus message carrying the order that left the repository, so subscribers can drop
 * it too.
 */
package com.calbeza.eurotaxi.events.orders;

import com.calbeza.eurotaxi.model.Order;

/**
 * An order was removed from the OrderRepository.
 */
public class OrderRemovedEvent {
    private final Order order;

    public OrderRemovedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
