/*
 * Tests Google Play Games sign-in, achievements, leaderboards and capture recording, and the
 * Google account choice and ID token, as the engine drives them through SDLMain. setUp gives the
 * device a Google account and a local player before launch, because the launch itself signs in.
 * Results are checked through the EngineCalls record, the settings read with GetSetting_String,
 * and the activities started for a result, whose replies the tests feed back with receiveResult.
 * Some steps finish off the main thread, so those asserts poll with a 5 second limit.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.video.Videos;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.Backend;
import stubs.EngineCalls;

// Google Play Games (PlayServiceHelper over GameHelper) and the Google account (MCAccountManager) as the engine drives them.
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesJobTest {
	private static final String ACCOUNT = "ann@example.com";
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@Before
	public void setUp() throws Exception {
		// The account permission is granted before the account is added and the app starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		// The player that Games reports (id g42, name Ann), which the sign-in stores as settings.
		Games.setLocalPlayer(ACCOUNT, "g42", "Ann");
		app = Start.launch(backend);
	}

	@After
	public void tearDown() throws Exception {
		Start.quit(app);
		backend.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private IntentForResult started() {
		return shadowOf(app.get()).getNextStartedActivityForResult();
	}

	@Test
	public void signInAtStartAchievementsLeaderboardsAccountAndToken() throws Exception {
		// the start signs in to Play Games: the engine gets the flag, the player is stored
		assertTrue(EngineCalls.calls().contains("mcSetFlags(1074, 2)"));
		assertEquals(1, SDLMain.IsSigned());
		assertEquals("g42", SDLMain.GetSetting_String("gpgsid", "", ""));
		// gpgsid_old holds the account name, while gpgsid holds the player id.
		assertEquals(ACCOUNT, SDLMain.GetSetting_String("gpgsid_old", "", ""));
		assertEquals("Ann", SDLMain.GetSetting_String("SOCNETS_GPGS_NAME", "", ""));

		SDLMain.GiveAchivement("ach_first_raid");
		SDLMain.GiveAchivementNow("ach_fast");
		assertTrue(Games.Achievements.getUnlocked().contains("ach_first_raid"));
		assertTrue(Games.Achievements.getUnlocked().contains("ach_fast"));
		PlayServiceHelper.PostToLB(1200); // no Java caller: the engine's
		// The score lands on this leaderboard id, the one PostToLB posts to.
		assertEquals(Long.valueOf(1200), Games.Leaderboards.getScore("CgkI3aq-t7QJEAIQAg"));
		SDLMain.OpenAchivements(0);
		IntentForResult screen = started();
		assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, screen.intent.getAction());
		// OpenAchivements(0) opens the achievements screen with this request code, and 1 opens the
		// leaderboards.
		assertEquals(10901, screen.requestCode);
		SDLMain.OpenAchivements(1);
		assertEquals(Leaderboards.ACTION_SHOW_LEADERBOARDS, started().intent.getAction());

		// the Google account: the player chooses the device's second one, checked by a token, kept for the engine
		String second = "bob@example.com";
		shadowOf(AccountManager.get(app.get())).addAccount(new Account(second, "com.google"));
		// Cleared so the flag wait below sees only this sign-in's calls.
		EngineCalls.clear();
		SDLMain.jni_GoogleSignIn();
		idle();
		IntentForResult chooser = started();
		assertEquals(64174, chooser.requestCode);
		// The chooser's answer names the second account, as a picker's result intent would.
		shadowOf(app.get()).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, second));
		// The chosen account is checked before the flag is sent, so waitFor polls the record for
		// up to 5 seconds.
		assertTrue(EngineCalls.waitFor("mcSetFlags(1075, 2)", 5000));
		assertEquals(second, SDLMain.jni_GetNewGoogleID());
		assertEquals(second, SDLMain.GetSetting_String("AccountUsed", "", ""));
		assertEquals(second, SDLMain.jni_GetGoogleID());
		assertEquals(1, SDLMain.jni_GoogleSigned());

		SDLMain.jni_GetGoogleToken();
		long end = System.currentTimeMillis() + 5000;
		while (SDLMain.GetSetting_String("gauth_token", "", "").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20);
		// split with limit -1 keeps empty trailing parts, so the count of 3 is exact; the middle
		// part is Base64url JSON holding the email.
		String[] token = SDLMain.GetSetting_String("gauth_token", "", "").split("\\.", -1);
		assertEquals(3, token.length); // an ID token (JWT) for the chosen account
		assertEquals(second, new JSONObject(new String(Base64.decode(token[1], Base64.URL_SAFE))).getString("email"));

		SDLMain.SignOutGPGS();
		// Signing out sets flag 1074 to 1, the same value a failed sign-in gives.
		assertTrue(EngineCalls.calls().contains("mcSetFlags(1074, 1)"));
		assertEquals(0, SDLMain.IsSigned());
	}

	@Test
	public void captureOverlayRecordsUntilDismissed() throws Exception {
		assertEquals(1, SDLMain.jni_Recording_IsAvailable());
		SDLMain.jni_Recording_Start();
		IntentForResult overlay = started();
		assertEquals(Videos.ACTION_SHOW_CAPTURE_OVERLAY, overlay.intent.getAction());
		assertEquals(1, SDLMain.jni_Recording_IsRecording());
		// Dismissing the overlay through its state stops the recording once the main looper runs.
		Games.Videos.setCaptureOverlayState(Videos.CAPTURE_OVERLAY_STATE_DISMISSED);
		idle();
		assertEquals(0, SDLMain.jni_Recording_IsRecording());

		// the overlay closed by the player stops the recording too
		SDLMain.jni_Recording_Start();
		shadowOf(app.get()).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, SDLMain.jni_Recording_IsRecording());
	}

	@Test
	public void signInFailuresAndCancelledAccountChoiceReachTheEngine() throws Exception {
		SDLMain.SignOutGPGS();
		EngineCalls.clear();
		// Only the next connect fails, so the second SignInGPGS below succeeds.
		GoogleApiClient.failNextConnect(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
		SDLMain.SignInGPGS();
		idle();
		assertTrue(EngineCalls.calls().contains("mcSetFlags(1074, 1)"));
		// The default g42 is not returned, so the failed sign-in stored an empty id rather than
		// leaving the setting unset.
		assertEquals("", SDLMain.GetSetting_String("gpgsid", "", "g42"));
		assertEquals(0, SDLMain.IsSigned());
		// An achievement given while signed out is not recorded as unlocked.
		SDLMain.GiveAchivement("ach_offline"); // not signed in: not given
		assertFalse(Games.Achievements.getUnlocked().contains("ach_offline"));

		SDLMain.SignInGPGS(); // the next try goes through
		idle();
		assertEquals(1, SDLMain.IsSigned());

		SDLMain.jni_GoogleSignIn();
		idle();
		// A cancelled chooser sets flag 1075 to 1, where a chosen account set 2.
		shadowOf(app.get()).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		assertTrue(EngineCalls.calls().contains("mcSetFlags(1075, 1)"));

		// a saved account that left the device: the player is asked again
		SDLMain.SetSetting_String("AccountUsed", "", "gone@example.com");
		SDLMain.jni_GoogleSignIn();
		long end = System.currentTimeMillis() + 5000;
		IntentForResult chooser = null;
		// The saved account is checked first and the chooser appears only after that check, so the
		// loop idles and polls for up to 5 seconds.
		while (chooser == null && System.currentTimeMillis() < end) {
			idle();
			chooser = started();
			Thread.sleep(20);
		}
		assertEquals(64174, chooser.requestCode);
	}
}
