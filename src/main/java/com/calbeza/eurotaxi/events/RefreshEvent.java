package com.calbeza.eurotaxi.events;

/**
 * Posted once the Twitter kit is set up, so the news tab can load.
 */
public class RefreshEvent {
}
