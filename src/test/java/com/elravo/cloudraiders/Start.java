package com.elravo.cloudraiders;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.jalnolix.gsservices.ServicesRun;
import com.jalnolix.gsservices.settings.AdsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import stubs.Backend;
import stubs.EngineCalls;

// The start (README): launches SDLActivity as the launcher does, under Robolectric with the stand-ins, prints the app's
// log and every call the engine stand-in receives, pauses and resumes it, then ends it as the engine does when it quits.
//   mvn -B -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends the Android log to standard output.
		ShadowLog.stream = System.out;
		System.setProperty("engine.calls.print", "true");
		SDLMain.jni_SetLogLevel("d-v-i-w-e"); // the engine sets the log level
		GIServicesHelper.mGIServicesDebugLogging = true;
		Backend backend = Backend.start();
		try {
			ActivityController<SDLActivity> app = launch(backend);
			System.out.println("--- The engine runs; the app is paused and resumed");
			app.pause().resume();
			System.out.println("--- The engine quits");
			quit(app);
			System.out.println("--- The app has ended; the engine received " + EngineCalls.calls().size() + " calls");
		} finally {
			backend.stop();
		}
	}

	/** Launches SDLActivity with the launcher's intent, the SDK on the backend stand-in, until the engine's main loop runs. */
	static ActivityController<SDLActivity> launch(Backend backend) throws InterruptedException {
		AdsSettings.BASE_URL_V8 = backend.url("v8/");
		AdsSettings.BASE_URL_V8_DIRECT = backend.url("v8direct/");
		// Every launch gets an empty config answer; a test that needs settings answers v8/config
		// itself.
		backend.answer("config", "{}");
		// Cleared so waitFor below sees this launch's nativeInit, not an earlier launch's.
		EngineCalls.clear();
		SDLMain.mSurfaceCreated = false; // as in a new process: else SDLThread doesn't wait for the new surface and races onResume
		SDLMain.mVideoEnded = false; // as in a new process: else the game's surface shows at once under this launch's splash
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), SDLActivity.class.getName());
		ActivityController<SDLActivity> app = Robolectric.buildActivity(SDLActivity.class, launcher).setup();
		// Up to 20 s in all; each waitFor blocks at most 10 ms, so the looper is drained and the
		// surface checked about every 10 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!EngineCalls.waitFor("nativeInit(", 10)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("the engine's main loop didn't start");
			shadowOf(Looper.getMainLooper()).idle();
			// The surface is created only once, after its view exists and before SDLMain has seen
			// it.
			if (SDLActivity.mSurface != null && !SDLMain.mSurfaceCreated) {
				// Android creates the surface once it is shown
				ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(SDLActivity.mSurface).getFakeSurfaceHolder();
				for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
				holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
			}
		}
		// Runs what the engine's start posted before the caller looks at the views.
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/** The engine quits (as onDestroy asks it to): SDLMain.run() returns and finishes the activity, which is paused and stopped;
	 *  onDestroy calls System.exit, so of it only the SDK's end is done here, and the process's end drops the SDK and the app's threads. */
	static void quit(ActivityController<SDLActivity> app) throws InterruptedException {
		// Makes SDLMain.run() return; the join waits up to 10 s, and the looper then runs the
		// finish it posted.
		SDLActivity.nativeQuit();
		app.get().mSDLThread.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		// onStop stops the purchase observer and waits for it, which first sleeps 5 s from onCreate: stopped here, it ends at once
		app.get().mItemObserver.running = false;
		ReflectionHelpers.<Thread>getField(app.get(), "mItemObserverThread").interrupt();
		app.pause().stop();
		GIServicesHelper.OnDestroy();
		// Resets the statics so the next launch in this process initialises the services again, as
		// a new process would.
		GIServicesHelper.mServices = null;
		ReflectionHelpers.setStaticField(GIServicesHelper.class, "mIsInited", false);
		ServicesRun.endAppThreads();
	}
}
