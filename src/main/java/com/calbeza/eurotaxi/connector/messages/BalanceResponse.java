/*
 * A single-field reply: any fields the server adds beyond balance are skipped rather than failing
 * the parse.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The driver's balance, shown as the server formats it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BalanceResponse {
    public String balance;
}
