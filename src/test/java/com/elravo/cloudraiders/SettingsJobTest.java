/*
 * Robolectric tests that launch the app against a stub backend and check the bridge the engine
 * reads its settings and device data through. Values written through SDLMain come back by key and
 * file, device and locale queries return what the emulated configuration implies, and an install
 * referrer is kept whole and cut at its first '&'. Each test launches through Start.launch, and
 * tearDown restores the default locale and time zone, quits the launched activity and stops the
 * backend. The fields capture those defaults when JUnit builds the test instance, before a test
 * body changes them.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import stubs.Backend;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own backend, stopped
	 * in tearDown.
	 */
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void tearDown() throws Exception {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
		// app stays null if Start.launch threw, so only an activity that was launched is quit.
		if (app != null) Start.quit(app);
		backend.stop();
	}

	@Test
	public void engineReadsBackItsSettingsAndTheDevice() throws Exception {
		app = Start.launch(backend);

		// the engine keeps its settings in the activity's prefs or in the file it names
		SDLMain.SetSetting_Int("session_count", "", 3);
		SDLMain.SetSetting_String("nick", "", "bob");
		SDLMain.SetSetting_Int("more_games", "MyCountry_flags", 1);
		assertEquals(3, SDLMain.GetSetting_Int("session_count", "", 0));
		assertEquals("bob", SDLMain.GetSetting_String("nick", "", ""));
		assertEquals("bob", SDLMain.jni_getSharedPrefsString("", "nick"));
		// A key that was never written yields the default passed in: 7 here, "def" for the named
		// file below.
		assertEquals(7, SDLMain.GetSetting_Int("missing", "", 7));
		assertEquals("def", SDLMain.GetSetting_String("missing", "MyCountry_flags", "def"));
		assertEquals("more_games=1", SDLMain.jni_getAllPrefsAsString(""));
		assertTrue(SDLMain.MoreGamesEnabled());

		assertEquals("en", SDLMain.jni_getCurrentLocale());
		assertEquals("US", SDLMain.jni_getCountry());
		assertEquals("en_US", SDLMain.jni_getCurrentLocaleInfo());
		assertEquals("com.elravo.cloudraiders", SDLMain.jni_getBundleName());
		assertEquals(Build.MODEL, SDLMain.jni_getDeviceModel());
		assertEquals(Build.MANUFACTURER, SDLMain.jni_getDeviceManufacturer());
		// The emulated default screen is 160 dpi, which the engine reports as 100 percent (density
		// 1.0 × 100).
		assertEquals(160, SDLMain.jni_getDensityDPI());
		assertEquals(100, SDLMain.jni_getDensityPercent());
		assertTrue(SDLMain.jni_getDeviceRegInfo().startsWith("BOARD=" + Build.BOARD + "&BRAND=" + Build.BRAND));
		assertEquals("02:00:00:00:00:00", SDLMain.jni_getMac());
		assertEquals("c1976429369bfe063ed8b3409db7c7e7d87196d9", SDLMain.jni_getMacHash()); // its SHA-1 in hex

		// onCreate installed the home-screen shortcut once and noted it in LocalSettings
		assertEquals(1, LocalSettings.GetSetting("shortcut_installed", 0));
		// The first broadcast the application sent is taken as the shortcut request made during
		// onCreate.
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		LocalSettings.SetSetting("account_name", "bob@example.org");
		assertEquals("bob@example.org", LocalSettings.GetSetting("account_name", ""));
		SDLMain.jni_mkdir("a/b");
		assertTrue(new File(app.get().getFilesDir(), "a/b").isDirectory());

		// Play tells the installed app its referrer: the engine reads it whole, and up to its first '&'
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=play&utm_medium=organic"));
		// Running the main looper delivers the broadcast to its receiver before the referrer is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=play&utm_medium=organic", SDLMain.jni_getRef());
		// "utm_source=play&utm_medium=organic" cut before its first '&' gives "utm_source=play".
		assertEquals("utm_source=play", SDLMain.jni_getRef2());
		assertEquals("utm_source=play", SDLMain.jni_getReferral());
	}

	@Test
	public void localeTimeZoneDensityAndReferrerRules() throws Exception {
		// Qualifiers are set before launch so the activity is created with a 720 dp wide, hdpi
		// screen.
		RuntimeEnvironment.setQualifiers("+sw720dp-hdpi");
		app = Start.launch(backend);
		assertTrue(SDLMain.jni_IsTablet());

		// 1.5 density is 150 percent
		assertEquals(240, SDLMain.jni_getDensityDPI());
		assertEquals(150, SDLMain.jni_getDensityPercent());

		// Chinese names its script: traditional in Taiwan, simplified elsewhere
		Locale.setDefault(new Locale("zh", "TW"));
		assertEquals("zh-Hant", SDLMain.jni_getCurrentLocale());
		assertEquals("zh-Hant_TW", SDLMain.jni_getCurrentLocaleInfo());
		Locale.setDefault(new Locale("zh", "CN"));
		assertEquals("zh-Hans", SDLMain.jni_getLanguageName());

		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		// GMT+02:00 is 2 × 3600 = 7200 seconds ahead.
		assertEquals(7200, SDLMain.jni_getTimeZoneOffset());

		// the referrer is kept up to its first '&', and comes back from its prefs after a restart
		EventCall.SetRef("utm_source=ads&utm_medium=cpc", app.get());
		assertEquals("utm_source=ads", SDLMain.jni_getReferral());
		// With the static value cleared, jni_getRef2 can only get the referrer from the
		// EventCall_Save prefs checked below.
		EventCall.REF_ID = ""; // a new process
		assertEquals("utm_source=ads", SDLMain.jni_getRef2());
		assertTrue(SDLMain.jni_getDeviceRegInfo().contains("&referral_id=utm_source=ads&"));
		assertEquals("utm_source=ads", app.get().getSharedPreferences("EventCall_Save", Context.MODE_PRIVATE).getString("REF_ID", ""));
	}
}
