/*
 * Immutable EventBus message carrying only a tab position, read by subscribers through
 * getTabIndex.
 */
package com.calbeza.eurotaxi.events;

/**
 * Posted on the EventBus to switch the main screen to the tab at tabIndex.
 */
public class CounterEvent {
    private final int tabIndex;

    public CounterEvent(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public int getTabIndex() {
        return tabIndex;
    }
}
