/*
 * Tab positions follow declaration order: ORDERS.ordinal() is 2, so it is the third tab.
 */
package com.calbeza.eurotaxi.model;

/**
 * The main screen's tabs; the ordinal is the tab position (MainActivity.setupFragments adds them
 * in this order, the last only when Twitter is set up).
 */
public enum TabName {
    AIR,
    TRIP,
    ORDERS,
    OFFICE,
    TWITTER_NEWS
}
