// Stand-in for the Twitter kit's Result (the kit is not served by any registry here): the data a
// successful request gave.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
