/*
 * Retrofit declaration of a multipart POST that sends raw media bytes in a "media" part to
 * Twitter's media upload endpoint and returns the raw JSON reply to an async Callback.
 */
package com.elravo.cloudraiders;

import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedByteArray;

interface MyMediaService
{
	@Multipart
	@POST("/1.1/media/upload.json")
	void upload(@Part("media") TypedByteArray media, Callback<JsonObject> cb);
}
