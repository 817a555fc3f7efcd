/*
 * One GET through ServerConnector.call, whose JSON array is read into BasicOrderMessage objects.
 */
package com.calbeza.eurotaxi.connector.rest;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.BasicOrderMessage;

import org.springframework.http.HttpMethod;

/**
 * REST call for the driver's order queue (ServerConnector.orders): the open orders the driver may
 * see, its own and those on offer. null means the call failed.
 */
public class OrdersClient {

    private final ServerConnector connector;

    public OrdersClient(ServerConnector connector) {
        this.connector = connector;
    }

    /**
     * Unlike DriverApiClient's separate accepted and pending lists, this fetches both kinds in one
     * request.
     */
    public BasicOrderMessage[] getAll() {
        return connector.call(HttpMethod.GET, "/api/orders", null, BasicOrderMessage[].class);
    }
}
