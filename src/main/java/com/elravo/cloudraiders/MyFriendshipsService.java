/*
 * Retrofit declarations for Twitter's friendships endpoints: create follows an account by screen
 * name or user id, destroy unfollows by id, and each reply arrives as raw JSON in an async
 * Callback.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.POST;
import retrofit.http.Query;

interface MyFriendshipsService
{
	@POST("/1.1/friendships/create.json")
	void create(@Query("screen_name") String screenName, @Query("user_id") String userId, @Query("follow") Boolean follow, Callback<JsonObject> cb);

	@POST("/1.1/friendships/destroy.json")
	void destroy(@Query("user_id") String userId, Callback<JsonObject> cb);
}
