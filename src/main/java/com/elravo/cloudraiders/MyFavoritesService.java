/*
 * Retrofit interface for the Twitter REST favorites endpoints: list fetches a JSON array, while
 * create and destroy post an id as the "id" query parameter. Each result or error arrives through
 * the callback.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

interface MyFavoritesService
{
	@GET("/1.1/favorites/list.json")
	void list(Callback<JsonArray> cb);

	@POST("/1.1/favorites/create.json")
	void create(@Query("id") Long id, Callback<JsonObject> cb);

	@POST("/1.1/favorites/destroy.json")
	void destroy(@Query("id") Long id, Callback<JsonObject> cb);
}
