/*
 * Drives the native UI that the engine controls through SDLMain and checks both what appears on
 * screen and which engine callbacks EngineCalls records. Before each test the app is launched, the
 * video splash is tapped away and EngineCalls is cleared, so assertions see only what the test
 * causes. Most commands post their UI work to the main looper, so the tests idle before inspecting
 * views. Dialogs are reached through Robolectric's latest-dialog record plus a depth-first view
 * search. engine() drops mcSetFlags calls so exact list comparisons stay stable.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Presentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class NativeUiJobTest {
	private Backend backend;
	private ActivityController<SDLActivity> app;
	private SDLActivity activity;

	@Before
	public void launch() throws Exception {
		backend = Backend.start();
		app = Start.launch(backend);
		activity = app.get();
		activity.findViewById(R.id.SurfaceView).performClick(); // the player taps the video splash away
		// Idling after the tap lets its effects run before the clear discards the calls they
		// caused.
		idle();
		EngineCalls.clear();
	}

	@After
	public void quit() throws Exception {
		Start.quit(app);
		backend.stop();
	}

	@Test
	public void textFieldsAreTheEditBoxesTheEngineShapesAndHearsFrom() {
		// The returned id is one-based: id 1 is SDLMain.editBoxes.get(0), as the lookup below
		// shows.
		int id = SDLMain.jni_Text_Create(0);
		SDLMain.jni_Text_SetText(id, "Raider");
		SDLMain.jni_Text_SetPosition(id, 40, 60);
		SDLMain.jni_Text_SetSize(id, 300, 50);
		SDLMain.jni_Text_SetColor(id, Color.RED);
		SDLMain.jni_Text_SetMaxLength(id, 8);
		SDLMain.jni_Text_SetInputType(id, 1);
		SDLMain.jni_Text_RequestFocus(id);
		idle();
		EditText box = SDLMain.editBoxes.get(id - 1);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("Raider", box.getText().toString());
		assertEquals(40f, box.getX(), 0);
		assertEquals(60f, box.getY(), 0);
		// The engine's size becomes the box's minimum width and maximum height.
		assertEquals(300, box.getMinWidth());
		assertEquals(50, box.getMaxHeight());
		assertEquals(Color.RED, box.getCurrentTextColor());
		// The maximum length is applied as the box's first input filter.
		assertEquals(8, ((InputFilter.LengthFilter) box.getFilters()[0]).getMax());
		// Input type 1 yields text with the email-address variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box.getInputType());
		assertTrue(box.hasFocus());

		// the player types and confirms
		box.setText("Raider2");
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// containsAll ignores order and extra calls. The initial text, focus gained (1), the typed
		// change, the done action's input and focus lost (0) must each reach the engine.
		assertTrue(engine(), EngineCalls.calls().containsAll(Arrays.asList(
				"mcOnTextChange(" + id + ", \"Raider\")", "mcOnTextFocus(" + id + ", 1)", "mcOnTextChange(" + id + ", \"Raider2\")",
				"mcOnTextInput(\"Raider2\")", "mcOnTextFocus(" + id + ", 0)")));

		SDLMain.jni_Text_SetVisible(id, 0);
		idle();
		// Hiding makes the box INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, box.getVisibility());
		SDLMain.jni_Text_Destroy(id);
		idle();
		// After destroy, a new field gets the same id back. It is then destroyed too, so no box
		// stays in use for SDLMain's next caller.
		assertEquals(id, SDLMain.jni_Text_Create(1)); // its box is free again
		SDLMain.jni_Text_Destroy(id);
	}

	@Test
	public void dialogsShowWhatTheEngineSaysAndTheirButtonsCallItBack() {
		SDLMain.jni_ShowConnectionErrorRetry();
		click(AlertDialog.BUTTON_POSITIVE);
		SDLMain.jni_ShowConnectionErrorRestart();
		click(AlertDialog.BUTTON_POSITIVE);
		// Even with empty strings the positive button reads "Reload".
		SDLMain.jni_ShowErrorRestart("", "", "");
		idle();
		assertEquals("Reload", alert().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		SDLMain.jni_ShowAlertDialog("Leave?", "The raid is lost", "Stay", "Leave");
		click(AlertDialog.BUTTON_NEGATIVE);
		// The exact list shows that the positive buttons of the three error dialogs and the
		// alert's negative button each made exactly one callback, in order; the negative button
		// reports 0.
		assertEquals("[onConnectionRetry(), onConnectionRestart(), onErrorRestart(), onAlertDialogButton(0)]", engine());

		// the update window's button opens the store page
		SDLMain.jni_ShowUpdateWindow(backend.url("store"), "", "", "");
		click(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(backend.url("store"), store.getDataString());

		// terms of service
		SDLMain.jni_ShowToSPP("en", "", 0);
		idle();
		Dialog tos = ShadowDialog.getLatestDialog();
		assertEquals("file:///android_asset/tos_en.html", shadowOf(find(tos.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		tos.dismiss();
		idle();
		// Dismissing the window reports mcNativeCloseWindow.
		assertTrue(engine().endsWith("mcNativeCloseWindow()]"));
	}

	@Test
	public void webPagesAndTextInputReportBackToTheEngine() {
		// Calls are not cleared here, so the blog dialog's dismissal below is the
		// mcNativeCloseWindow that heads the list checked later.
		SDLMain.blogRequest(0, 0, 0, 0, 1, backend.url("blog"));
		idle();
		Dialog blog = ShadowDialog.getLatestDialog();
		assertEquals(backend.url("blog"), shadowOf(find(blog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		blog.dismiss();

		SDLMain.SetSetting_String("comm_url", "", backend.url("community")); // no Facebook app here: the community page
		SDLMain.faqRequest();
		idle();
		// faqRequest only starts an activity; the exact list below shows it made no engine call.
		assertEquals(backend.url("community"), shadowOf(activity).getNextStartedActivity().getDataString());

		SDLMain.textInputRequest("Raider");
		idle();
		Dialog input = ShadowDialog.getLatestDialog();
		EditText text = find(input.getWindow().getDecorView(), EditText.class);
		assertEquals("Raider", text.getText().toString());
		text.setText("Raider 2");
		// The first Button in the dialog's view tree confirms the input.
		find(input.getWindow().getDecorView(), Button.class).performClick();
		idle();

		assertEquals("[mcNativeCloseWindow(), mcOnTextInput(\"Raider 2\")]", engine());

		// the sign-in page: each redirect goes to the engine, which says where to go on, or to stop
		SDLMain.jni_ShowAuthWebView(backend.url("login"), "X-Game: raiders", 0, 0, 400, 600);
		idle();
		Dialog auth = ShadowDialog.getLatestDialog();
		WebView page = webView(auth);
		assertEquals(backend.url("login"), shadowOf(page).getLastLoadedUrl());
		assertEquals(Collections.singletonMap("X-Game", "raiders"), shadowOf(page).getLastAdditionalHttpHeaders());
		EngineCalls.clear();
		// The answer makes the engine reply while mcWebViewRedirect is being recorded. As the next
		// assertion checks without idling, the page has already loaded the URL it gave by the time
		// shouldOverrideUrlLoading returns.
		EngineCalls.answer("mcWebViewRedirect(", () -> SDLMain.jni_AuthWebViewRedirectResult(backend.url("login/2"), 1));
		assertTrue(client(auth).shouldOverrideUrlLoading(page, backend.url("redirect?code=1")));
		assertEquals(backend.url("login/2"), shadowOf(page).getLastLoadedUrl());
		// An empty URL with 0 stops the flow: after idling, the dialog is gone and
		// mcWebViewDismissed is reported.
		EngineCalls.answer("mcWebViewRedirect(", () -> SDLMain.jni_AuthWebViewRedirectResult("", 0));
		assertTrue(client(auth).shouldOverrideUrlLoading(page, backend.url("done")));
		idle();
		assertEquals("[mcWebViewRedirect(\"" + backend.url("redirect?code=1") + "\"), mcWebViewRedirect(\"" + backend.url("done") + "\"), mcWebViewDismissed()]",
				engine());
	}

	@Test
	public void progressClipboardOrientationAndVibration() {
		// a purchase shows the spinner; the purchase listener hides it when the store answers
		ViewGroup content = activity.findViewById(android.R.id.content);
		int views = content.getChildCount();
		SDLMain.payForItem("com.elravo.cr.gems", 1, 99, 10, 0, "{}");
		// The spinner is one extra child of the content view, and hideProgressBar removes it
		// again.
		assertEquals(views + 1, content.getChildCount());
		activity.hideProgressBar();
		assertEquals(views, content.getChildCount());

		SDLMain.jni_AddToClipboard("CR-1234");
		idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("CR-1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		SDLMain.jni_SetAllowedOrientations(0, 1);
		idle();
		// (0, 1) locks landscape, while (1, 1) leaves orientation unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		SDLMain.jni_SetAllowedOrientations(1, 1);
		idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(SDLMain.jni_IsVibrationEffectSupported());
		SDLMain.jni_PlayVibrationEffect("heavy");
		// Without amplitude control "heavy" vibrates 37 ms; with it, 50 ms.
		assertEquals(37, shadowOf(vibrator).getMilliseconds());
		shadowOf(vibrator).setHasAmplitudeControl(true);
		SDLMain.jni_PlayVibrationEffect("heavy");
		assertEquals(50, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void videoPlayerStreamingAndCast() {
		// Every source is a 1000 ms clip, so two seconds of looper time are enough for it to
		// finish.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		SDLMain.jni_SetVideoLooping(false);
		SDLMain.jni_SetVideoPosition(10, 20);
		SDLMain.jni_SetVideoSize(320, 180);
		SDLMain.jni_PlayVideo("intro", new byte[64]);
		idle();
		TextureView video = find(activity.getWindow().getDecorView(), TextureView.class);
		assertEquals(View.VISIBLE, video.getVisibility());
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180); // Android makes its surface
		idle();
		// A video is still playing here, and CanPlayVideo reports true again once it has completed
		// and its view is GONE.
		assertFalse(SDLMain.jni_CanPlayVideo());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(SDLMain.jni_CanPlayVideo());
		assertEquals(View.GONE, video.getVisibility());
		assertEquals("[mcVideoPlayerEvent(\"PlaySuccess\", \"\", \"\", \"\"), mcVideoPlayerEvent(\"PlayCompleted\", \"1\", \"\", \"\")]",
				engine());
		SDLMain.jni_StopVideo();

		// the game's own stream: after the player's consent its sound goes to the engine until it stops
		EngineCalls.clear();
		SDLMain.jni_StartCustomStream(false);
		// The stream first asks the player's consent through an activity for result, and an OK
		// result starts it.
		ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
		// Two shorts reach the engine as byte[4], with 2 bytes each.
		SDLMain.jni_ProvideCustomStreamAudio(new short[] {1, 2});
		SDLMain.jni_SetStreamCameraRect(100, 100, 40, 20, 1);
		// Here the returned corner equals the given point less half the size: 100 - 40/2 = 80 and
		// 100 - 20/2 = 90.
		assertEquals("80,90,40,20", SDLMain.jni_GetStreamCameraRect());
		SDLMain.jni_StopCustomStream();
		SDLMain.jni_ProvideCustomStreamAudio(new short[] {3});
		// The regex allows exactly one audio call, so the audio provided after StopCustomStream
		// must not reach the engine.
		assertTrue(engine(), engine().matches("\\[mcStreamingEvent\\(\"onStreamLaunchSuccess\", \"\", \"\", \"\"\\), mcStreamingAudioData\\(byte\\[4\\], \\d+\\)\\]"));

		// cast to a second display: once its surface is there, the engine gets the presentation it draws with
		String display = String.valueOf(ShadowDisplayManager.addDisplay("w640dp-h360dp", android.view.Display.TYPE_EXTERNAL));
		SDLMain.jni_InitChromeCastRD();
		SDLMain.jni_CastChromeCastRD(display);
		idle();
		Presentation cast = (Presentation) ShadowDialog.getLatestDialog();
		assertTrue(cast.isShowing());
		assertEquals(display, String.valueOf(cast.getDisplay().getDisplayId()));
		EngineCalls.clear();
		// A 640x360 surface on the presentation starts the session with the presentation's class,
		// the display id and that size.
		find(cast.getWindow().getDecorView(), TextureView.class).getSurfaceTextureListener()
				.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
		SDLMain.jni_CastStopChromeCastRD(display);
		SDLMain.jni_DeinitChromeCastRD();
		idle();
		assertFalse(cast.isShowing());
		assertEquals("[mcCastSessionStarted(" + MultiDisplayPresentation.class.getName() + ", " + display + ", 640, 360), mcCastSessionEnded(" + display + ")]",
				engine());
	}

	/** What the engine received, but the splash's flags (its timeout may end it again). */
	private static String engine() {
		List<String> calls = EngineCalls.calls();
		calls.removeIf(call -> call.startsWith("mcSetFlags("));
		return calls.toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Idling first lets the dialog show so its buttons exist, and idling after runs what the click
	 * posted.
	 */
	private static void click(int button) {
		idle();
		alert().getButton(button).performClick();
		idle();
	}

	private static WebView webView(Dialog dialog) {
		return find(dialog.getWindow().getDecorView(), WebView.class);
	}

	private static WebViewClient client(Dialog dialog) {
		return shadowOf(webView(dialog)).getWebViewClient();
	}

	/**
	 * Depth-first search that checks the view itself first, then its children in order. It returns
	 * the first match or null when none exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
