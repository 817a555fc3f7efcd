/*
 * Jackson reads only id from the reply, and id stays 0 if the server leaves it out.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The id of an order created on the server for a counter (street) trip.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateOrderResponse {
    public long id;
}
