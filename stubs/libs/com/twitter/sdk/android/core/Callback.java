// Stand-in for the Twitter kit's Callback (the kit is not served by any registry here): the result
// of a request, success or failure.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
