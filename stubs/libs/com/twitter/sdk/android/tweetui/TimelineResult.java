// Stand-in for the Twitter kit's TimelineResult (the kit is not served by any registry here): the
// items one timeline fetch gave.
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
