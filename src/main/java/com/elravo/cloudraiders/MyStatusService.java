/*
 * Retrofit interface over Twitter status endpoints. Each call is asynchronous and hands raw Gson
 * JSON to the callback: arrays for timelines, objects for single tweets.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

interface MyStatusService
{
	@GET("/1.1/statuses/user_timeline.json")
	void get(Callback<JsonArray> cb);

	@GET("/1.1/statuses/mentions_timeline.json")
	void getmentions(Callback<JsonArray> cb);

	@GET("/1.1/statuses/show.json")
	void show(@Query("id") Long id, Callback<JsonObject> cb);

	@POST("/1.1/statuses/update.json")
	void tweet(@Query("status") String text, @Query("in_reply_to_status_id") Long replyId, @Query("media_ids") String mediaIds, Callback<JsonObject> cb);

	/**
	 * The tweet id is passed twice: as the id query parameter, and as a string that fills the path
	 * segment.
	 */
	@POST("/1.1/statuses/retweet/{tweet_id}.json")
	void retweet(@Query("id") Long tweetId, @Path("tweet_id") String tweetIdPath, Callback<JsonObject> cb);
}
