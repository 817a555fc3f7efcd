// Stand-in for the Twitter kit's TwitterAuthConfig (the kit is not served by any registry here).
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    /**
     * A null key or secret is kept here, while the kit's constructor throws
     * IllegalArgumentException for either.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
