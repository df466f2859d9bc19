// Stand-in for Twitter Kit's Result: the data a Twitter call answered with.
package com.twitter.sdk.android.core;

import retrofit.client.Response;

public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
