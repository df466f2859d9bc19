/*
 * Retrofit interface for the Twitter tweet search endpoint, delivering raw JSON to an asynchronous
 * callback.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.Query;

interface MySearchService
{
  @GET("/1.1/search/tweets.json")
  void get(@Query("q") String query, Callback<JsonObject> cb);
}
