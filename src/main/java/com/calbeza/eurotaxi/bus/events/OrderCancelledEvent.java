/*
 * Carries one Order, fixed at construction and read back through getOrder; the Order is held by
 * reference, not copied.
 */
package com.calbeza.eurotaxi.bus.events;

import com.calbeza.eurotaxi.model.Order;

/**
 * An order on offer changed (OrderRepository.store): the map rebuilds its marker from it.
 */
public class OrderCancelledEvent {
    private final Order order;

    public OrderCancelledEvent(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }
}
