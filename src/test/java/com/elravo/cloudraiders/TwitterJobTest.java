/*
 * setUp launches the activity and clears the engine calls, then each test calls SDLMain's Twitter
 * and crash-report entry points as the engine would. TwitterApiClient records each request made
 * through it, and answer() finds the engine's TWOnResponse call for a request id, whose last
 * argument is a status: 0 for the successful answers here, 4 when not signed in and 1 for an HTTP
 * error. tearDown logs out before quitting, so a signed-in user from one test does not carry into
 * the next.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.crashlytics.android.Crashlytics;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import retrofit.mime.TypedByteArray;
import stubs.Backend;
import stubs.EngineCalls;

// Twitter (TwitFabric over Twitter Kit; the Retrofit services of MyTwitterApiClient) and crash reports (Crashlytics) as the
// engine drives them through SDLMain, on the Twitter Kit and Crashlytics stand-ins.
@RunWith(RobolectricTestRunner.class)
public class TwitterJobTest {
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@Before
	public void setUp() throws Exception {
		app = Start.launch(backend);
		// Cleared after launch so answer() and the TWDidSignIn checks see only this test's calls.
		EngineCalls.clear();
	}

	@After
	public void tearDown() throws Exception {
		SDLMain.jni_LogoutFromTwitter();
		Start.quit(app);
		backend.stop();
	}

	/**
	 * Idles the main looper so the posted answer runs, then returns the first TWOnResponse for
	 * that id; the comma in the prefix keeps id 1 from matching a call for id 10.
	 */
	private static String answer(int requestId) {
		shadowOf(Looper.getMainLooper()).idle();
		for (String call : EngineCalls.calls()) if (call.startsWith("TWOnResponse(" + requestId + ",")) return call;
		throw new AssertionError("no answer to " + requestId + " in " + EngineCalls.calls());
	}

	/**
	 * The most recent request; with none recorded, get(-1) throws.
	 */
	private static TwitterApiClient.Request lastRequest() {
		List<TwitterApiClient.Request> requests = TwitterApiClient.getRequests();
		return requests.get(requests.size() - 1);
	}

	private static void logIn() {
		// The next sign-in reports user id 99, which the tweet request later carries as userId.
		TwitterAuthClient.setLocalUser(99, "ann");
		SDLMain.jni_LoginToTwitter(1);
		shadowOf(Looper.getMainLooper()).idle();
		// TWDidSignIn(0) is a successful sign-in; a cancelled sign-in and a logout report 1.
		assertTrue(EngineCalls.calls().contains("TWDidSignIn(0)"));
	}

	@Test
	public void loginThenTweetsAndQueriesReachTwitterWithTheirParameters() throws Exception {
		logIn();
		assertEquals(1, SDLMain.jni_IsConnectedToTwitter());

		TwitterApiClient.setResponse("POST", "/1.1/statuses/update.json", "{\"id_str\":\"500\"}");
		SDLMain.jni_TWTweet("Raid won!", "", "", 2);
		// The response body reaches the engine inside quotes, unescaped, followed by status 0.
		assertEquals("TWOnResponse(2, \"{\"id_str\":\"500\"}\", 0)", answer(2));
		assertEquals("Raid won!", lastRequest().query.get("status"));
		assertEquals(99, lastRequest().userId);

		TwitterApiClient.setResponse("POST", "/1.1/favorites/create.json", "{}");
		SDLMain.jni_TWFavorite("500", 3);
		answer(3);
		// The id string "500" is sent as the number 500L.
		assertEquals(500L, lastRequest().query.get("id"));
		TwitterApiClient.setResponse("POST", "/1.1/statuses/retweet/500.json", "{}");
		SDLMain.jni_TWRetweet("500", 4);
		answer(4);
		TwitterApiClient.setResponse("GET", "/1.1/search/tweets.json", "{\"statuses\":[]}");
		SDLMain.jni_TWSearch("#cloudraiders", 5);
		assertEquals("TWOnResponse(5, \"{\"statuses\":[]}\", 0)", answer(5));
		assertEquals("#cloudraiders", lastRequest().query.get("q"));
		TwitterApiClient.setResponse("GET", "/1.1/statuses/user_timeline.json", "[{\"id\":1}]");
		SDLMain.jni_TWGetUserTimeline(6);
		assertEquals("TWOnResponse(6, \"[{\"id\":1}]\", 0)", answer(6));
		TwitterApiClient.setResponse("GET", "/1.1/statuses/mentions_timeline.json", "[]");
		SDLMain.jni_TWGetMentionTimeline(7);
		answer(7);
		TwitterApiClient.setResponse("POST", "/1.1/friendships/create.json", "{}");
		SDLMain.jni_TWFollow("bob", "42", 8);
		answer(8);
		assertEquals("bob", lastRequest().query.get("screen_name"));
		assertEquals("42", lastRequest().query.get("user_id"));

		// a screenshot goes up first, then the tweet carries it
		TwitterApiClient.setResponse("POST", "/1.1/media/upload.json", "{\"media_id_string\":\"m9\"}");
		// Posts the text with its two screenshot bytes, in reply to status 500, under request id
		// 9.
		SDLMain.jni_TWPostScreenshot("Look", "500", new byte[] {1, 2}, 2, 9);
		answer(9);
		// The last request is the tweet: it carries the media id from the upload's answer and the
		// reply-to status as a number.
		assertEquals("m9", lastRequest().query.get("media_ids"));
		assertEquals(500L, lastRequest().query.get("in_reply_to_status_id"));
		List<TwitterApiClient.Request> requests = TwitterApiClient.getRequests();
		// The request before the tweet is the upload, whose first part holds the two screenshot
		// bytes.
		assertEquals(2, ((TypedByteArray) requests.get(requests.size() - 2).parts.get(0)).getBytes().length);

		SDLMain.jni_LogoutFromTwitter();
		// Logout reports TWDidSignIn(1) to the engine as its latest call.
		assertEquals("TWDidSignIn(1)", EngineCalls.calls().get(EngineCalls.calls().size() - 1));
		assertEquals(0, SDLMain.jni_IsConnectedToTwitter());
	}

	@Test
	public void notSignedInCancelledAndFailedRequestsAnswerTheEngine() throws Exception {
		// With no sign-in the request is answered at once with the text Not signed in and status
		// 4.
		SDLMain.jni_TWGetFavorites(1);
		assertEquals("TWOnResponse(1, \"Not signed in\", 4)", answer(1));

		// The next sign-in is cancelled: the engine gets TWDidSignIn(1) and stays disconnected.
		TwitterAuthClient.setNextSignInCancelled(true);
		SDLMain.jni_LoginToTwitter(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(EngineCalls.calls().contains("TWDidSignIn(1)"));
		assertEquals(0, SDLMain.jni_IsConnectedToTwitter());

		logIn();
		SDLMain.jni_TWUnFollow("nobody", 3); // Twitter has no answer for it
		// No response is set for the destroy path, so the client answers 404 and the engine gets
		// that error text with status 1.
		assertEquals("TWOnResponse(3, \"404 Not Found: POST /1.1/friendships/destroy.json\", 1)", answer(3));
	}

	@Test
	public void crashReportCallsReachCrashlytics() throws Exception {
		// The launch in setUp has already logged OnCreate's breadcrumb.
		assertTrue(Crashlytics.getLog().contains("SDLActivity: OnCreate")); // the app's own breadcrumbs
		SDLMain.crashlyticsSetUserGUID("guid-77");
		SDLMain.crashlyticsSetKeyInt("level", 12);
		SDLMain.crashlyticsSetKeyString("server", "eu1");
		SDLMain.crashlyticsLogInfo("entered raid");
		SDLMain.crashlyticsLogCrashError("bad save");
		assertEquals("guid-77", Crashlytics.getUserIdentifier());
		assertEquals(12, Crashlytics.getKeys().get("level"));
		assertEquals("eu1", Crashlytics.getKeys().get("server"));
		assertTrue(Crashlytics.getLog().contains("entered raid"));
		List<Throwable> logged = Crashlytics.getExceptions();
		// crashlyticsLogCrashError records an exception carrying the given text, and it is the
		// latest one recorded.
		assertEquals("bad save", logged.get(logged.size() - 1).getMessage());
	}
}
