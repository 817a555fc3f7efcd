/*
 * Subclass of HostActivity whose setup hands the order field to the inherited orderFragment;
 * arrivedReported starts false and is public so code outside can set it.
 */
package com.calbeza.eurotaxi;

import com.calbeza.eurotaxi.model.Order;

/**
 * Hosts the trip fragment for an order of the driver's queue, passed whole in the "order" extra.
 * It shares the host's services and exits; the fragment checks for this class to hand the order
 * over to the main screen instead of working it here.
 */
public class TripActivity extends HostActivity {

    /**
     * Extra "order".
     */
    Order order;
    /**
     * True once the fragment reported arrival at this order and handed it to the main screen.
     */
    public boolean arrivedReported = false;

    @Override
    void setupViews() {
        // order must be set before setupViews runs.
        orderFragment.setOrder(order);
    }
}
