/*
 * Immutable message whose single public field is read directly; subscribers must check it for null
 * first.
 */
package com.calbeza.eurotaxi.events.order;

import com.calbeza.eurotaxi.model.Order;

/**
 * Posted when the service's current order is set; order is null when there is none.
 */
public class OrderChangedEvent {
    public final Order order;

    public OrderChangedEvent(Order order) {
        this.order = order;
    }
}
