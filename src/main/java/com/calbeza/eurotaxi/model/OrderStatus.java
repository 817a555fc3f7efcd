/*
 * Plain enum; the order of the constants fixes their ordinals, so inserting one shifts every later
 * ordinal.
 */
package com.calbeza.eurotaxi.model;

/**
 * Where an order stands on this device. NO_ORDER and UNCHANGED_STATUS are markers for "none" and
 * "keep the current one"; the COUNTER_ values belong to trips measured by the taximeter.
 */
public enum OrderStatus {
    NO_ORDER,
    ACCEPTED,
    ACCEPTED_FOR_PREORDERS,
    CUSTOM_TIME_CHOOSING,
    CONFIRMED,
    ARRIVED,
    LANDED,
    INTENDED_TO_CANCEL,
    COUNTER_ON,
    COUNTER_OFF,
    COUNTER_PAUSED,
    COUNTER_ORDER_FINISHED,
    UNCHANGED_STATUS
}
