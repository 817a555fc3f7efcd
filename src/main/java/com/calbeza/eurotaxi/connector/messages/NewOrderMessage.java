/*
 * Adds only the orderForced flag to the shared order fields of BasicOrderMessage; unknown JSON
 * properties are skipped, so extra server fields do not fail parsing.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A new order pushed by the server. A forced order is one the dispatcher assigns to this driver;
 * its popup is shown even when popups are off (SHOW_POPUPS_ON_FORCED_ORDERS) and its receipt is
 * confirmed with sendForcedReceived.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NewOrderMessage extends BasicOrderMessage {
    public boolean orderForced;

    public boolean isOrderForced() {
        return orderForced;
    }
}
