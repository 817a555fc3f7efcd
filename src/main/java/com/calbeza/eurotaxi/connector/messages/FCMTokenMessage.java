/*
 * Carries one token string; the empty constructor lets Jackson create it when reading JSON.
 */
package com.calbeza.eurotaxi.connector.messages;

/**
 * The device's Firebase Cloud Messaging token, sent at login (REST) and on refresh (push channel).
 */
public class FCMTokenMessage {
    public String token;

    public FCMTokenMessage() {
    }

    public FCMTokenMessage(String token) {
        this.token = token;
    }
}
