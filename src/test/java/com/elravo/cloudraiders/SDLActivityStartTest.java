/*
 * Launches SDLActivity through Start.launch against a Backend and checks that one launch sets up
 * each piece it covers: the singleton, the live engine thread, the native calls EngineCalls
 * recorded, the views run() built and the SDK's network receiver. It then pauses and resumes the
 * activity and checks that each step reaches both the engine, as an mcPauseEvent call, and the
 * SDK, whose InternetReceiver registration follows whether the app runs. The finally block runs
 * Start.quit and stops the backend even when an assertion fails, so the next test starts from
 * reset statics.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.jalnolix.gsservices.utils.InternetReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class SDLActivityStartTest {
	/**
	 * True when the application's registered receivers, as Robolectric's shadow lists them,
	 * include an InternetReceiver; the test reads this as the sign that the SDK is running.
	 */
	private static boolean sdkListensForNetwork() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.anyMatch(r -> r.broadcastReceiver instanceof InternetReceiver);
	}

	@Test
	public void launcherStartsTheEngineThreadAndLifecycleReachesEngineAndSdk() throws Exception {
		Backend backend = Backend.start();
		ActivityController<SDLActivity> app = Start.launch(backend);
		try {
			SDLActivity activity = app.get();
			assertSame(activity, SDLActivity.mSingleton);
			// the libraries loaded and SDLThread runs SDLMain.run(), which is now in the engine's main loop
			assertTrue(activity.mSDLThread.isAlive());
			List<String> calls = EngineCalls.calls();
			// The whole recorded call list is the failure message, so a missing registerEnv call
			// shows what the engine did receive.
			assertTrue(calls.toString(), calls.contains("registerEnv(com.elravo.cloudraiders.SDLActivity)"));
			assertTrue(calls.contains("RegisterAssetManager(android.content.res.AssetManager)"));
			assertTrue(calls.contains("nativeInit()"));
			// run() made the surface and the 16 edit boxes, started purchases and the video splash
			ViewGroup content = activity.findViewById(android.R.id.content);
			assertSame(SDLActivity.mSurface, content.getChildAt(0));
			assertEquals(16, SDLMain.editBoxes.size());
			// The last of the 16 boxes sits two levels below the content view, hence the two
			// getParent() steps.
			assertSame(content, SDLMain.editBoxes.get(15).getParent().getParent());
			assertNotNull(GIServicesHelper.GetServices().GetPay());
			assertNotNull(SDLActivity.videoSplash);
			// onResume started the SDK, which listens for network changes while the app runs
			assertTrue(sdkListensForNetwork());

			// Cleared so the pause and resume checks below see only the calls those two steps
			// made.
			EngineCalls.clear();
			app.pause();
			assertTrue(EngineCalls.calls().contains("mcPauseEvent(1)"));
			// Pausing unregisters the SDK's receiver, and the resume below registers it again.
			assertFalse(sdkListensForNetwork());
			app.resume();
			assertTrue(EngineCalls.calls().contains("mcPauseEvent(0)"));
			assertTrue(sdkListensForNetwork());
		} finally {
			Start.quit(app);
			backend.stop();
		}
	}
}
