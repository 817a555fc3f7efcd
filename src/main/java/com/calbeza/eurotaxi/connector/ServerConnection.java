/*
 * Sends one-way messages: each object becomes the JSON body of a POST through
 * ServerConnector.call, and the reply is read as DummyResponse and dropped.
 */
package com.calbeza.eurotaxi.connector;

import com.calbeza.eurotaxi.connector.messages.DummyResponse;

import org.springframework.http.HttpMethod;

/**
 * The open connection of ServerConnector's session, over which messages are sent to the server as
 * JSON: each is posted to /api/messages/{its class's simple name}, e.g. FCMTokenMessage, with the
 * session's token. Blocks, so it is called from a background thread; a failure goes to the REST
 * error handler like any REST call.
 */
public class ServerConnection {

    private final ServerConnector connector;

    public ServerConnection(ServerConnector connector) {
        this.connector = connector;
    }

    public void send(Object message) {
        // The simple name fills {type}, so a CancelOrderMessage goes to
        // /api/messages/CancelOrderMessage; a failed post gives the caller no sign.
        connector.call(HttpMethod.POST, "/api/messages/{type}", message, DummyResponse.class,
                message.getClass().getSimpleName());
    }
}
