/*
 * Carries only the withdrawn order's id; any other JSON property is skipped.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server withdrew an order (taken by another driver or no longer on offer).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoveOrderMessage {
    public long orderId;
}
