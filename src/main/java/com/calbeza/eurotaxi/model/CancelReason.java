/*
 * A closed set of four cancel reasons, one constant per choice.
 */
package com.calbeza.eurotaxi.model;

/**
 * Why the driver cancels an order (one button each on the cancel panel).
 */
public enum CancelReason {
    BREAKDOWN,
    POLICE,
    CLIENT_REFUSED,
    OTHER
}
