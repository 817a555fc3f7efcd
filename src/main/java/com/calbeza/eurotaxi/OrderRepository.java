/*
 * Keeps every order under a lock on the repository itself but posts events after the lock is
 * released, so a subscriber reading the repository does not wait on the posting thread. accept and
 * store add orders, remove and clear drop them, and readers get either one order or a snapshot
 * list.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import com.calbeza.eurotaxi.bus.events.OrderCancelledEvent;
import com.calbeza.eurotaxi.connector.messages.NewOrderMessage;
import com.calbeza.eurotaxi.events.orders.OrderAddedEvent;
import com.calbeza.eurotaxi.events.orders.OrderRemovedEvent;
import com.calbeza.eurotaxi.events.orders.OrderUpdatedEvent;
import com.calbeza.eurotaxi.model.Order;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * The orders on offer to the driver, by order id, in the order they arrived. Every change is posted
 * on the EventBus (OrderAddedEvent; OrderUpdatedEvent with the map's OrderCancelledEvent;
 * OrderRemovedEvent). Callers are on several threads, so access is synchronized.
 * OrderRepositoryFactory is the app's single instance.
 */
public class OrderRepository {

    Context context;

    /**
     * LinkedHashMap keeps arrival order; putting an existing id again keeps its original position.
     */
    private final LinkedHashMap<Long, Order> orders = new LinkedHashMap<>();

    /**
     * Takes a new order from the push channel. Returns false when the order is already known, so
     * each order is announced to the driver once.
     */
    public boolean accept(NewOrderMessage message) {
        Order order;
        synchronized (this) {
            // Example: a second message for order 42 returns false here and neither replaces the
            // stored order nor posts an event.
            if (orders.containsKey(message.orderId)) {
                return false;
            }
            order = Order.fromMessage(message, context);
            // Overwrites any receive time with now, so it marks when this repository took the
            // order.
            order.receiveTime = new Date();
            orders.put(order.orderId, order);
        }
        EventBus.getDefault().post(new OrderAddedEvent(order));
        return true;
    }

    /**
     * Adds the order, or replaces the stored one with the same id.
     */
    public void store(Order order) {
        Order previous;
        synchronized (this) {
            // put returns the replaced order, or null, which decides which events follow.
            previous = orders.put(order.orderId, order);
        }
        if (previous == null) {
            EventBus.getDefault().post(new OrderAddedEvent(order));
        } else {
            EventBus.getDefault().post(new OrderUpdatedEvent(order));
            EventBus.getDefault().post(new OrderCancelledEvent(order));
        }
    }

    /**
     * The stored order with this id, or null.
     */
    public synchronized Order findById(long orderId) {
        // The id is boxed into the Long key; an id never stored gives null.
        return orders.get(orderId);
    }

    /**
     * Same as findById.
     */
    public Order getOrder(long orderId) {
        return findById(orderId);
    }

    /**
     * A copy of the stored orders, in the order they arrived.
     */
    public synchronized Collection<Order> getOrders() {
        // Copied under the lock, so callers may iterate while other threads add or remove orders.
        return new ArrayList<>(orders.values());
    }

    /**
     * Removes the order with this id; an unknown id changes nothing.
     */
    public void remove(long orderId) {
        Order removed;
        synchronized (this) {
            removed = orders.remove(orderId);
        }
        if (removed != null) {
            EventBus.getDefault().post(new OrderRemovedEvent(removed));
        }
    }

    /**
     * Same as remove.
     */
    public void removeOrder(long orderId) {
        remove(orderId);
    }

    public void removeOrder(Order order) {
        // Only the id is used, so a different object with the same id removes the stored one.
        remove(order.orderId);
    }

    /**
     * Removes every order, as on logout.
     */
    public void clear() {
        ArrayList<Order> removed;
        synchronized (this) {
            // The snapshot is taken before clearing so each removed order can still be announced
            // after the lock is released.
            removed = new ArrayList<>(orders.values());
            orders.clear();
        }
        for (Order order : removed) {
            EventBus.getDefault().post(new OrderRemovedEvent(order));
        }
    }
}
