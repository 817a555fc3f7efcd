package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A keep-alive sent by the server over the push channel; KeepAliveHandler answers it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiveKeepAliveMessage {
}
