/*
 * The two states of the taximeter, saved as ordinals by OrderCounter.
 */
package com.calbeza.eurotaxi.counter;

/**
 * Whether the taximeter is in use. Stored by index (ordinal) in AppState.counterMode, so the order
 * of the values must not change.
 */
public enum CounterMode {
    OFF,
    ON
}
