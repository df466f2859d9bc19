/*
 * Checks the launch when the licence server refuses: the code kept for the engine, that no
 * licence-check thread is left running, and that the engine's query then leaves a single image
 * splash as the content view.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.vending.licensing.Policy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class LicenceJobTest {
	@Test
	public void refusedLicenceEndsFailedAndTheEngineAskingShowsTheImageSplash() throws Exception {
		Backend backend = Backend.start();
		ActivityController<SDLActivity> app = Start.launch(backend);
		try {
			// onCreate asked the licence server, which refused (not a RETRY answer: no retry is waiting)
			assertEquals(Policy.NOT_LICENSED, SDLMain.jni_GetLicCode());
			assertFalse(retryWaiting());
			// -2 is what the engine reads for a refused licence; the splash is checked once the
			// main looper has run.
			assertEquals(-2, SDLMain.jni_IsLicOK());
			shadowOf(Looper.getMainLooper()).idle();
			ViewGroup content = app.get().findViewById(android.R.id.content);
			ImageView splash = (ImageView) content.getChildAt(0);
			assertNotNull(((BitmapDrawable) splash.getDrawable()).getBitmap()); // pix.png
			// The splash is the content's only child.
			assertEquals(1, content.getChildCount());
		} finally {
			Start.quit(app);
			backend.stop();
		}
	}

	/**
	 * Returns true if any live thread is running code of InnoLicenseChecker or one of its nested
	 * classes, since the class name is matched by prefix.
	 */
	private static boolean retryWaiting() {
		for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : frames) {
				if (frame.getClassName().startsWith(InnoLicenseChecker.class.getName())) return true;
			}
		}
		return false;
	}
}
