/*
 * Immutable EventBus message whose only content is the newly stored order, read through getOrder.
 */
package com.calbeza.eurotaxi.events.orders;

import com.calbeza.eurotaxi.model.Order;

/**
 * An order was added to the OrderRepository.
 */
public class OrderAddedEvent {
    private final Order order;

    public OrderAddedEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
