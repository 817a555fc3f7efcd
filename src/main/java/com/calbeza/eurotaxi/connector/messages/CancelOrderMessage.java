/*
 * Its JSON body holds only the reason; the empty constructor lets Jackson build it too.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.calbeza.eurotaxi.model.CancelReason;

/**
 * The driver's reason for cancelling an order.
 */
public class CancelOrderMessage {
    public CancelReason reason;

    public CancelOrderMessage() {
    }

    public CancelOrderMessage(CancelReason reason) {
        this.reason = reason;
    }
}
