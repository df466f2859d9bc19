/*
 * Exercises the Facebook features the engine reaches through SDLMain's jni_ methods: login and
 * tokens, Graph requests, shares, request dialogs, the friend finder, photo and video uploads, app
 * events, Like buttons and live streaming. Most results arrive as posted callbacks, so call()
 * idles the main looper and then takes the newest matching entry from the EngineCalls record,
 * whose text the asserts compare. The Facebook classes used here can be primed with canned
 * responses, errors and cancellations, and they let the tests read back what was executed or
 * shown. Each test gets its own launch and backend and logs out at the end.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.facebook.GraphRequest;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.livestreaming.LiveStreamManager;
import com.facebook.login.LoginManager;
import com.facebook.messenger.MessengerUtils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import stubs.Backend;
import stubs.EngineCalls;

// Facebook as the engine drives it through SDLMain, on the Facebook stand-ins; results read from the engine's record.
@RunWith(RobolectricTestRunner.class)
public class FacebookJobTest {
	/**
	 * Started at construction; JUnit builds a new instance per test, so each test has its own
	 * backend, which tearDown stops.
	 */
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@Before
	public void setUp() throws Exception {
		app = Start.launch(backend);
		// Clears the record after launch so calls made while starting cannot match a prefix.
		EngineCalls.clear();
	}

	@After
	public void tearDown() throws Exception {
		LoginManager.getInstance().logOut(); // the login outlives the test in the stand-in, as the SDK's cache would
		Start.quit(app);
		backend.stop();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper so posted results are recorded before they are
		// looked for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The engine's latest call starting with prefix
	private static String call(String prefix) {
		idle();
		List<String> calls = EngineCalls.calls();
		// Scans from the end so an earlier call with the same prefix, from a previous step, is not
		// returned.
		for (int i = calls.size() - 1; i >= 0; i--) if (calls.get(i).startsWith(prefix)) return calls.get(i);
		throw new AssertionError("no " + prefix + " in " + EngineCalls.calls());
	}

	private static void logIn() {
		SDLMain.jni_LoginToFB(1, "public_profile,user_friends");
		// Login is done when the engine gets FBDidSignIn(0); the cancelled login in the last test
		// yields FBDidSignIn(1).
		call("FBDidSignIn(0)");
	}

	@Test
	public void loginGivesTokenGraphAnswerReachesEngineLogoutClears() throws Exception {
		logIn();
		assertEquals(1, SDLMain.jni_IsConnectedToFB());
		assertFalse(SDLMain.jni_GetFBToken().isEmpty());
		// The expiration is in seconds, so it is compared with the current time in seconds.
		assertTrue(SDLMain.jni_GetFBTokenExpiration() > System.currentTimeMillis() / 1000);

		GraphRequest.setResponse("me/friends", new JSONObject("{\"data\":[]}"));
		// Parameters are sent as key___value pairs each ended by ']', so this becomes
		// fields=id,name; 7 is the caller's id, echoed back with result code 0.
		SDLMain.jni_FBMakeRequest("me/friends", "fields___id,name]", "GET", 7);
		assertEquals("FBMakeRequestFinished(\"{\"data\":[]}\", 7, 0)", call("FBMakeRequestFinished("));
		List<GraphRequest> sent = GraphRequest.getExecutedRequests();
		assertEquals("id,name", sent.get(sent.size() - 1).getParameters().getString("fields"));

		// After logout the token reads as an empty string, not null.
		SDLMain.jni_LogoutFromFB(0);
		assertEquals(0, SDLMain.jni_IsConnectedToFB());
		assertEquals("", SDLMain.jni_GetFBToken());
	}

	@Test
	public void sharesRequestsFriendFinderAndUploadsReportTheirResults() throws Exception {
		logIn();
		SDLMain.jni_FB_ShareLinkToFacebook("https://example.com/raid", 8);
		// 8 is the caller's id; the post id comes back as the third argument.
		assertTrue(call("mcFacebookShareLinkResult(").startsWith("mcFacebookShareLinkResult(8, true, \"local_post_"));

		// Messenger shares only when its app is installed: the title and the link go where they belong
		assertFalse(SDLMain.jni_FB_CanShareToMessenger());
		// Installing a package under Messenger's name is enough to make Messenger sharing
		// available.
		PackageInfo messenger = new PackageInfo();
		messenger.packageName = MessengerUtils.PACKAGE_NAME;
		shadowOf(app.get().getPackageManager()).installPackage(messenger);
		assertTrue(SDLMain.jni_FB_CanShareToMessenger());
		SDLMain.jni_FB_ShareLinkToMessenger("Join my raid", "https://example.com/join");
		idle();
		List<Object> shown = FacebookDialogBase.getShownContents();
		ShareLinkContent link = (ShareLinkContent) shown.get(shown.size() - 1);
		assertEquals("https://example.com/join", link.getContentUrl().toString());
		assertEquals("Join my raid", link.getContentTitle());

		// A dialog reports through FBMakeRequestFinished like a request, and the comma list for
		// 'to' comes back as the list [f1, f2].
		SDLMain.jni_FBMakeDialog("MakeDialog", "message___Help me]to___f1,f2]data___gift", 9);
		String request = call("FBMakeRequestFinished(");
		assertTrue(request, request.endsWith(", 9, 0)") && request.contains("to:[f1, f2]"));

		SDLMain.jni_FB_LaunchFriendFinder(10);
		assertTrue(call("mcFacebookFriendFinderResult(").startsWith("mcFacebookFriendFinderResult(10, true, "));

		GraphRequest.setResponse("me/photos", new JSONObject("{\"id\":\"p1\"}"));
		// The uploaded image comes from this static field, not from an argument.
		SDLMain.photoBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888); // the engine's picture
		SDLMain.jni_FB_UploadGamingImage("My base", 11, 0);
		assertTrue(call("mcFacebookUploadGamingImageResult(").startsWith("mcFacebookUploadGamingImageResult(11, true, "));

		GraphRequest.setResponse("me/videos", new JSONObject("{\"id\":\"v1\"}"));
		File video = new File(app.get().getFilesDir(), "replay.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[] {1, 2, 3});
		}
		// The video is read from the path, so the 3 bytes written above must arrive as the 'video'
		// parameter along with the description.
		SDLMain.jni_FB_UploadGamingVideo(video.getPath(), "My raid", 12);
		assertTrue(call("mcFacebookUploadGamingVideoResult(").startsWith("mcFacebookUploadGamingVideoResult(12, true, "));
		List<GraphRequest> sent = GraphRequest.getExecutedRequests();
		GraphRequest upload = sent.get(sent.size() - 1);
		assertEquals("My raid", upload.getParameters().getString("description"));
		assertEquals(3, upload.getParameters().getByteArray("video").length);
	}

	@Test
	public void appEventsLikeButtonsAndLiveStreaming() throws Exception {
		// the app activates Facebook app events while it is in front
		assertTrue(AppEventsLogger.isAppActive());
		app.pause();
		assertFalse(AppEventsLogger.isAppActive());
		app.resume();

		// Returns an id used by every other FbLike call; the view is added on the main thread,
		// hence the idle.
		int id = SDLMain.jni_FbLike_Create("https://example.com/page");
		idle();
		SDLMain.jni_FbLike_SetPosition(id, 30, 40);
		// Alpha runs from 0 to 255: 51 / 255 = 0.2.
		SDLMain.jni_FbLike_SetAlpha(id, 51);
		idle();
		LikeView like = findLikeView(app.get().getWindow().getDecorView());
		// The position maps straight to the view's x, 30 here.
		assertEquals(30f, like.getX(), 0f);
		assertEquals(0.2f, like.getAlpha(), 0.001f);
		SDLMain.jni_FbLike_SetVisible(id, 0);
		idle();
		assertEquals(View.INVISIBLE, like.getVisibility());
		SDLMain.jni_FbLike_Destroy(id);
		idle();
		SDLMain.jni_FbLike_SetVisible(id, 1); // destroyed: nothing to show
		idle();
		assertEquals(View.INVISIBLE, like.getVisibility());

		assertTrue(SDLMain.jni_IsFacebookStreamSupported());
		SDLMain.jni_StartFacebookStream();
		// Starting emits onStreamVideoIdReceived with the video id, then onStreamLaunchSuccess.
		assertTrue(call("mcFacebookStreamingEvent(\"onStreamVideoIdReceived\"").contains("local_video_"));
		call("mcFacebookStreamingEvent(\"onStreamLaunchSuccess\"");
		assertTrue(SDLMain.jni_IsFacebookStreamActive());
		app.pause(); // the stream is paused with the app and resumed with it
		app.resume();
		SDLMain.jni_PauseFacebookStream();
		SDLMain.jni_ResumeFacebookStream();
		// After pause, resume and stop, the stream no longer reports as active.
		SDLMain.jni_StopFacebookStream();
		idle();
		assertFalse(SDLMain.jni_IsFacebookStreamActive());
	}

	@Test
	public void sdkErrorsReachTheEngineAsErrors() throws Exception {
		// not logged in: requests and the friend finder fail
		SDLMain.jni_FBMakeRequest("me", "", "GET", 1);
		// Without a login the request fails with code 4 and the text Not LoggedIn.
		assertEquals("FBMakeRequestFinished(\"Not LoggedIn\", 1, 4)", call("FBMakeRequestFinished("));
		SDLMain.jni_FB_LaunchFriendFinder(2);
		assertTrue(call("mcFacebookFriendFinderResult(").startsWith("mcFacebookFriendFinderResult(2, false, \"Error: "));

		// The next login is cancelled, so the engine gets FBDidSignIn(1) and stays disconnected.
		LoginManager.setNextLoginCancelled(true);
		SDLMain.jni_LoginToFB(1, "public_profile");
		call("FBDidSignIn(1)");
		assertEquals(0, SDLMain.jni_IsConnectedToFB());

		logIn();
		GraphRequest.setErrorResponse("me/scores", 100, "Unsupported post request");
		SDLMain.jni_FBMakeRequest("me/scores", "score___5]", "POST", 3);
		String failed = call("FBMakeRequestFinished(");
		// A Graph error gives code 1, with the error message in the text.
		assertTrue(failed, failed.contains("Unsupported post request") && failed.endsWith(", 3, 1)"));

		FacebookDialogBase.setNextDialogCancelled(true);
		SDLMain.jni_FB_ShareLinkToFacebook("https://example.com/raid", 4);
		// A cancelled share reports false with the reason cancel.
		assertEquals("mcFacebookShareLinkResult(4, false, \"cancel\")", call("mcFacebookShareLinkResult("));

		// With capability 1 the device reports no streaming support; the supported value is put
		// back in finally because the manager is a shared instance.
		LiveStreamManager.getInstance().setCapability(1);
		try {
			assertFalse(SDLMain.jni_IsFacebookStreamSupported());
			SDLMain.jni_StartFacebookStream();
			call("mcFacebookStreamingEvent(\"onStreamLaunchFailed\", \"Failed to start livestream\"");
		} finally {
			LiveStreamManager.getInstance().setCapability(LiveStreamManager.CAPABILITY_SUPPORTED);
		}
	}

	/**
	 * Searches the view tree depth first and returns the first LikeView found, or null.
	 */
	private static LikeView findLikeView(View view) {
		if (view instanceof LikeView) return (LikeView) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				LikeView found = findLikeView(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
