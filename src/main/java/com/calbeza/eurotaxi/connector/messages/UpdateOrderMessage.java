package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A change to a known order pushed by the server. status "cancelled" means the order was
 * cancelled; any other status is an update of its details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateOrderMessage extends BasicOrderMessage {
}
