/*
 * Holds one process-wide Twitter reference; volatile so a write on one thread is seen by all.
 */
package com.calbeza.eurotaxi;

import com.twitter.sdk.android.core.Twitter;

/**
 * The app's Twitter set-up: instance is the initialised Twitter kit, set by App.initTwitter (which
 * App.onCreate calls), and null until then (the main screen shows the news tab only when it is set).
 */
public class TwitterConfig {
    public static volatile Twitter instance;
}
