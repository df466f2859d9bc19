/*
 * Wraps Twitter Kit and Crashlytics in static methods the native game calls. Init must run first,
 * because it starts Fabric and creates the auth client that Login uses. The activity must forward
 * its results through OnActivityResult so that a sign-in can complete. Each request method gets
 * the active session through Client, which itself answers code 4 when there is none. It then sends
 * the call with an Answer callback that carries the request id back to SDLMain. An image post
 * chains two requests, because the id returned by the upload goes into the tweet.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Fabric;
import retrofit.mime.TypedByteArray;

// Twitter (Twitter Kit through Fabric) and crash reports (Crashlytics) for the game.
// Sign-in answers with TWDidSignIn (0 signed in, 1 not); every Twitter request answers with
// TWOnResponse(requestId, JSON or error text, 0 done / 1 failed / 4 not signed in).
class TwitFabric
{
	static final String TAG = "twit";

	static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
	static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";

	/**
	 * Created by Init, and Login needs it to be set. OnActivityResult skips forwarding while it is
	 * null.
	 */
	private static TwitterAuthClient mAuthClient = null;

	public static void Init(SDLActivity activity)
	{
		Fabric.with(activity, new TwitterCore(new TwitterAuthConfig(TWITTER_KEY, TWITTER_SECRET)), new Crashlytics());
		mAuthClient = new TwitterAuthClient();
	}

	public static void OnActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mAuthClient != null)
		{
			// Hands the sign-in screen's result to the auth client, which then completes authorize
			// and runs the Login callback.
			mAuthClient.onActivityResult(requestCode, resultCode, data);
		}
	}

	// Signs in; without a callback of its own the result goes to the game
	public static void Login(Activity activity, Callback<TwitterSession> callback)
	{
		// If the caller passes its own callback, the default one is not used, so the game gets no
		// TWDidSignIn for that sign-in.
		if (callback == null)
		{
			callback = new Callback<TwitterSession>()
			{
				@Override
				public void success(Result<TwitterSession> result)
				{
					IntLog.d(TAG, "Signed in as " + result.data.getUserName());
					SDLMain.TWDidSignIn(0);
				}

				@Override
				public void failure(TwitterException exception)
				{
					IntLog.d(TAG, "Sign in failed: " + exception.getMessage());
					SDLMain.TWDidSignIn(1);
				}
			};
		}
		mAuthClient.authorize(activity, callback);
	}

	public static void Logout()
	{
		TwitterCore.getInstance().getSessionManager().clearActiveSession();
		// Reports sign-out to the game with code 1, the same code a failed sign-in sends.
		SDLMain.TWDidSignIn(1);
	}

	public static int IsConnected()
	{
		// Returns 1 when there is an active session. Returns 0 when there is none or when reading
		// the session throws.
		return (Session() != null) ? 1 : 0;
	}

	private static TwitterSession Session()
	{
		// Any exception raised while reading the session counts as signed out.
		try
		{
			return TwitterCore.getInstance().getSessionManager().getActiveSession();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	// The API client of the signed-in user; null (and the request answered "not signed in") otherwise
	private static MyTwitterApiClient Client(int requestId)
	{
		TwitterSession session = Session();
		if (session == null)
		{
			SDLMain.TWOnResponse(requestId, "Not signed in", 4);
			return null;
		}
		// A new client is built for each request around the session that is current at that
		// moment.
		return new MyTwitterApiClient(session);
	}

	/**
	 * Generic, so one builder serves both JsonObject and JsonArray results. On success it sends
	 * the result's string form, which for Gson elements is their JSON text, with code 0. On
	 * failure it sends the exception message with code 1.
	 */
	private static <T> Callback<T> Answer(final int requestId)
	{
		return new Callback<T>()
		{
			@Override
			public void success(Result<T> result)
			{
				SDLMain.TWOnResponse(requestId, String.valueOf(result.data), 0);
			}

			@Override
			public void failure(TwitterException exception)
			{
				IntLog.d(TAG, "Request " + requestId + " failed: " + exception.getMessage());
				SDLMain.TWOnResponse(requestId, exception.getMessage(), 1);
			}
		};
	}

	/**
	 * Parses a tweet id, for example "123" gives 123. Null, empty or non-numeric input such as
	 * "abc" gives null, which is passed on as is.
	 */
	private static Long StatusID(String id)
	{
		try
		{
			return (id == null || id.isEmpty()) ? null : Long.valueOf(id);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// media: the ids of uploaded media; replyTo: the tweet this one answers
	public static void Tweet(String status, String media, String replyTo, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			// An empty media string is sent as null, the same as a missing one.
			client.getMyStatusService().tweet(status, StatusID(replyTo), (media == null || media.isEmpty()) ? null : media, TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	public static void Favorite(String statusId, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyFavoritesService().create(StatusID(statusId), TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	public static void UnFavorite(String statusId, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyFavoritesService().destroy(StatusID(statusId), TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	public static void Retweet(String statusId, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyStatusService().retweet(StatusID(statusId), statusId, TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	public static void Search(String query, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMySearchService().get(query, TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	public static void GetFavorites(int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyFavoritesService().list(TwitFabric.<JsonArray>Answer(requestId));
		}
	}

	public static void GetUserTimeline(int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyStatusService().get(TwitFabric.<JsonArray>Answer(requestId));
		}
	}

	public static void GetMentionsTimeline(int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyStatusService().getmentions(TwitFabric.<JsonArray>Answer(requestId));
		}
	}

	public static void Follow(String screenName, String userId, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyFriendshipsService().create(screenName, userId, true, TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	public static void UnFollow(String userId, int requestId)
	{
		MyTwitterApiClient client = Client(requestId);
		if (client != null)
		{
			client.getMyFriendshipsService().destroy(userId, TwitFabric.<JsonObject>Answer(requestId));
		}
	}

	// An install card: the two texts with the game's picture
	public static void PostInstallCard(String first, String second, byte[] image, int requestId)
	{
		// Joins both texts with a newline into one status and posts it with no reply target.
		PostWithImage(first + "\n" + second, null, image, requestId);
	}

	// The status with a screenshot, as an answer to the tweet id when there is one
	public static void PostScreenshot(String status, String id, byte[] image, int requestId)
	{
		PostWithImage(status, id, image, requestId);
	}

	// Uploads the image, then tweets the text with it
	private static void PostWithImage(final String status, final String replyTo, byte[] image, final int requestId)
	{
		final MyTwitterApiClient client = Client(requestId);
		if (client == null)
		{
			return;
		}
		// The bytes are always labelled image/png.
		client.getMyMediaService().upload(new TypedByteArray("image/png", image), new Callback<JsonObject>()
		{
			@Override
			public void success(Result<JsonObject> result)
			{
				// The tweet is sent only after the upload succeeds, using the id from the
				// media_id_string field of the upload's JSON answer. The game gets the tweet's
				// answer, not the upload's.
				String mediaId = result.data.get("media_id_string").getAsString();
				client.getMyStatusService().tweet(status, StatusID(replyTo), mediaId, TwitFabric.<JsonObject>Answer(requestId));
			}

			@Override
			public void failure(TwitterException exception)
			{
				IntLog.d(TAG, "Image upload failed: " + exception.getMessage());
				// When the upload fails, the request is answered with code 1 and no tweet is sent.
				SDLMain.TWOnResponse(requestId, exception.getMessage(), 1);
			}
		});
	}

	public static void CrashlyticsSetUserGUID(String guid)
	{
		Crashlytics.setUserIdentifier(guid);
	}

	public static void CrashlyticsSetKeyInt(String key, int value)
	{
		Crashlytics.setInt(key, value);
	}

	public static void CrashlyticsSetKeyString(String key, String value)
	{
		Crashlytics.setString(key, value);
	}

	public static void CrashlyticsLogInfo(String message)
	{
		Crashlytics.log(message);
	}

	public static void CrashlyticsLogCrashError(String message)
	{
		// Wraps the text in a new Exception so Crashlytics records it as a non-fatal error, with
		// this call site as its stack trace.
		Crashlytics.logException(new Exception(message));
	}

	public static void CrashlyticsLogCrashException(Throwable exception)
	{
		Crashlytics.logException(exception);
	}
}
