// Stand-in for the Twitter kit's Timeline (the kit is not served by any registry here): a source of
// timeline items, fetched newer than a position (next).
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;


public interface Timeline<T> {
    void next(Long minPosition, Callback<TimelineResult<T>> cb);
}
