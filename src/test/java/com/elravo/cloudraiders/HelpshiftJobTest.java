/*
 * Checks the Helpshift support screens the engine opens through SDLMain. The app's start installs
 * Helpshift with the key and the push token, and each open records the screen, its config, the
 * user and the language, which the test reads back through opened(). The metadata the engine
 * builds up with AddMetaData, tags and custom fields lasts until ClearMetaData, and both opens
 * shown place guid and platform in front of it.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.helpshift.Core;
import com.helpshift.support.Support;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import stubs.Backend;

// Support (Helpshift) as the engine drives it through SDLMain, on the Helpshift stand-in.
@RunWith(RobolectricTestRunner.class)
public class HelpshiftJobTest {
	/**
	 * A new backend for each test instance, stopped in tearDown.
	 */
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	@After
	public void tearDown() throws Exception {
		Start.quit(app);
		backend.stop();
	}

	private static Support.Opened opened() {
		// Screens open on the main thread, so queued tasks run before the last opened screen is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		List<Support.Opened> opened = Support.getOpened();
		return opened.get(opened.size() - 1);
	}

	@Test
	public void faqsAndConversationGoWithMetadataTagsFieldsAndLanguage() throws Exception {
		// Cleared before the launch, which installs Helpshift, so the record holds only this
		// test's screens.
		Support.clear();
		app = Start.launch(backend);
		assertTrue(Core.isInstalled());
		assertEquals(ConstsHelpshift.mRef_HelpShift_Key, Core.getApiKey());
		assertFalse(SDLMain.jni_getPushID().isEmpty()); // the start's push token, for the engine and Helpshift
		assertEquals(SDLMain.jni_getPushID(), Core.getDeviceToken());
		// The guid saved here is read when a screen opens, as the user id and as the guid
		// metadata.
		app.get().getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE).edit().putString("MC_guid", "guid-77").commit();

		SDLMain.jni_HelpShift_SetLanguage("de");
		SDLMain.jni_HelpShift_ClearMetaData();
		SDLMain.jni_HelpShift_AddMetaData("level", "12");
		SDLMain.jni_HelpShift_AddMetaDataTag("vip");
		SDLMain.jni_HelpShift_AddCustomData("server", "dropdown", "eu1");
		Support.setNotificationCount(2);
		assertEquals(2, SDLMain.jni_HelpShift_GetNotificationCount());

		SDLMain.jni_HelpShift_OpenSupport("My gems are gone");
		Support.Opened conversation = opened();
		assertEquals(Support.SCREEN_CONVERSATION, conversation.screen);
		assertEquals("My gems are gone", conversation.config.conversationPrefillText);
		// The app's guid and platform come first, then the engine's level; the tag and the custom
		// field travel separately.
		assertEquals("{guid=guid-77, platform=Google, level=12}", conversation.config.customMetadata.data.toString());
		assertEquals(Arrays.asList("vip"), conversation.config.customMetadata.tags);
		assertArrayEquals(new String[] {"dropdown", "eu1"}, conversation.config.customIssueFields.get("server"));
		assertEquals("guid-77", conversation.userIdentifier);
		assertEquals("de", conversation.language);
		assertEquals(0, SDLMain.jni_HelpShift_GetNotificationCount()); // the replies were read

		SDLMain.jni_HelpShift_FAQ();
		assertEquals(Support.SCREEN_FAQS, opened().screen);
		SDLMain.jni_HelpShift_OpenSingleFaq(12);
		assertEquals("12", opened().id);
		SDLMain.jni_HelpShift_OpenFaqSection(3);
		Support.Opened section = opened();
		// A section screen keeps its number as the id, 3 here.
		assertEquals(Support.SCREEN_FAQ_SECTION + " 3", section.screen + " " + section.id);

		// cleared metadata drops the tags and the custom fields
		SDLMain.jni_HelpShift_ClearMetaData();
		SDLMain.jni_HelpShift_FAQ();
		Support.Opened cleared = opened();
		assertEquals("{guid=guid-77, platform=Google}", cleared.config.customMetadata.data.toString());
		assertTrue(cleared.config.customMetadata.tags.isEmpty());
		// After clearing, the custom issue fields are null rather than empty.
		assertNull(cleared.config.customIssueFields);
	}
}
