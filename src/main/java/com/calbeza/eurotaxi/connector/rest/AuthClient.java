/*
 * Posts the login details and the push token through ServerConnector.call, each as a JSON body.
 */
package com.calbeza.eurotaxi.connector.rest;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.connector.messages.FCMTokenMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;

import org.springframework.http.HttpMethod;

/**
 * REST calls of the login (ServerConnector.authClient). null means the call failed.
 */
public class AuthClient {

    private final ServerConnector connector;

    public AuthClient(ServerConnector connector) {
        this.connector = connector;
    }

    /**
     * Sends the driver details as the request body and maps the reply onto AuthenticationInfo.
     */
    public AuthenticationInfo authenticate(DriverInfoMessage info) {
        return connector.call(HttpMethod.POST, "/api/login", info, AuthenticationInfo.class);
    }

    /**
     * Only success matters here; the reply body is read into the empty DummyResponse.
     */
    public DummyResponse sendToken(FCMTokenMessage token) {
        return connector.call(HttpMethod.POST, "/api/fcmToken", token, DummyResponse.class);
    }
}
