/*
 * Covers the video splash SDLActivity shows at launch: its playback of LOGO.mp4, its end by a tap
 * or by its own 5 s timeout, what it tells the engine when it ends, and the image splash shown
 * after a refused licence check. launchWithSplash resets SDLMain.mVideoEnded so this launch shows
 * a splash, and reads the splash from its SurfaceView's click listener. until() polls every 20 ms,
 * idling the main looper, and fails after the given time.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.vending.licensing.Policy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.EngineCalls;

@RunWith(RobolectricTestRunner.class)
public class VideoSplashJobTest {
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@After
	public void tearDown() throws Exception {
		if (app != null) Start.quit(app);
		backend.stop();
	}

	private static void until(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	// The splash this launch shows. (Read from its view: an earlier launch's splash, ending by its timeout, clears the statics.)
	private ShowVideoSplash launchWithSplash() throws Exception {
		SDLMain.mVideoEnded = false; // as a new process starts
		app = Start.launch(backend);
		SurfaceView view = app.get().findViewById(R.id.SurfaceView);
		// The splash is the view's click listener, so a tap on the view reaches it.
		return (ShowVideoSplash) shadowOf(view).getOnClickListener();
	}

	@Test
	public void splashPlaysLogoAndATapEndsItForTheEngine() throws Exception {
		DataSource[] played = new DataSource[1];
		// File-descriptor sources are named by their start offset, so the logo asset can be
		// matched by where its data starts.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Records the source the player was given and reports a 3000 ms media with no preparation
		// delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played[0] = source;
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
		ShowVideoSplash splash = launchWithSplash();
		// Mutes music in the engine's MyCountry_mute prefs; the player checks it and starts at
		// left volume 0.
		SDLMain.SetSetting_Int("MC_music_mute", "MyCountry_mute", 1);

		// Android creates the splash's surface (a frame it knows the size of), the player prepares and learns the video's size
		SurfaceView view = app.get().findViewById(R.id.SurfaceView);
		// A proxy holder answers getSurfaceFrame with a 720 by 1280 rect and passes every other
		// method to the view's own holder.
		SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, 720, 1280) : method.invoke(view.getHolder(), args));
		splash.surfaceCreated(holder);
		shadowOf(Looper.getMainLooper()).idle();
		// Reports the video's 720 by 1280 size to the splash, as the player would once prepared.
		splash.onVideoSizeChanged(splash.mp, 720, 1280);

		AssetFileDescriptor logo = app.get().getAssets().openFd("LOGO.mp4");
		assertEquals(DataSource.toDataSource("asset@" + logo.getStartOffset()), played[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(splash.mp).getState());
		assertEquals(0f, shadowOf(splash.mp).getLeftVolume(), 0f); // the player muted the music

		EngineCalls.clear();
		view.performClick();
		// Ending is posted to the main looper, so the wait also covers the game surface becoming
		// visible.
		until(() -> splash.mCalledEnd && SDLActivity.mSurface.getVisibility() == View.VISIBLE, 5000);
		// Ending released the player, removed the splash view and set mVideoEnded.
		assertNull(splash.mp);
		assertNull(app.get().findViewById(R.id.SurfaceView));
		assertTrue(SDLMain.mVideoEnded);
		// The engine learns of the end through two mcSetFlags calls.
		assertTrue(EngineCalls.calls().toString(), EngineCalls.calls().contains("mcSetFlags(789, 1)"));
		assertTrue(EngineCalls.calls().contains("mcSetFlags(1432, 1)"));

		// the splash's 5 s timeout passes: the ended splash ends nothing again
		EngineCalls.clear();
		// Sleeps past the 5 s timeout started at launch; the splash has already ended, so the
		// timeout sends no flags again.
		Thread.sleep(5500);
		assertFalse(EngineCalls.calls().contains("mcSetFlags(789, 1)"));
	}

	@Test
	public void splashEndsByItselfAndARefusedLicenceShowsTheImageSplash() throws Exception {
		ShowVideoSplash splash = launchWithSplash();

		// playback never started: the splash gives up after 5 s
		until(() -> splash.mCalledEnd, 8000);
		assertNull(app.get().findViewById(R.id.SurfaceView));
		assertTrue(SDLMain.mVideoEnded);
		assertTrue(EngineCalls.calls().contains("mcSetFlags(789, 1)"));

		// the licence server refused; when the engine asks, the image splash covers the game
		assertEquals(-2, SDLMain.jni_IsLicOK());
		assertEquals(Policy.NOT_LICENSED, SDLMain.jni_GetLicCode());
		// The image splash is added by a posted task, so the looper is idled before the content
		// view is read.
		shadowOf(Looper.getMainLooper()).idle();
		View shown = ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
		// The image splash is now the content view's first child, and its drawable holds a decoded
		// bitmap.
		assertTrue(shown instanceof ImageView);
		assertNotNull(((BitmapDrawable) ((ImageView) shown).getDrawable()).getBitmap());
	}
}
