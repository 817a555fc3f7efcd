package com.calbeza.eurotaxi.counter;

/**
 * The taximeter's clock (one instance for the app, CounterManager2). It is held by the service and
 * by OrderCounter; none of its own members is called yet.
 */
public class CounterTimer {
}
