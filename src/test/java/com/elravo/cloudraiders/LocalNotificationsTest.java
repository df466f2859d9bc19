/*
 * Tests local notifications end to end under Robolectric. Each test starts the app against a
 * backend whose settings answer turns notifications on or off. It waits until that setting has
 * loaded, then queues a notification through SDLMain and inspects the alarms the app scheduled.
 * With notifications on, the test fires the alarm's broadcast by hand, taps the notification that
 * appears and feeds the resulting intent back to the activity, then checks the engine's calls
 * before pushClear cancels the alarm. With them off, the single alarm points at
 * StatusBarNotifications instead.
 */
package com.elravo.cloudraiders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalnolix.gsnotifications.GSNotifications;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.Backend;
import stubs.EngineCalls;

// Local notifications as the engine drives them through SDLMain, switched on or off by the settings from the backend.
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own backend, which
	 * tearDown stops.
	 */
	private final Backend backend = Backend.start();
	private ActivityController<SDLActivity> app;

	/**
	 * The value goes into the JSON verbatim as a string, so "1" gives
	 * {"notifications_enabled":"1"}.
	 */
	private void launch(String notificationsEnabled) throws Exception {
		// "v8/config" is longer than the "config" that Start.launch answers, so the settings request gets this one
		backend.answer("v8/config", "{\"notifications_enabled\":\"" + notificationsEnabled + "\"}");
		app = Start.launch(backend);
		// The setting reads as empty until the backend's answer has been applied, so polling waits
		// at most 10 s for it. Idling runs main-looper work the load posted, and the sleep gives
		// other threads time.
		long end = System.currentTimeMillis() + 10000;
		while (GIServicesHelper.GetServices().GetSettings().GetSettingString("notifications_enabled", "").isEmpty()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("settings not loaded");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A last idle runs anything posted after the setting became visible.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * These are the alarms Robolectric still records as set on the application's AlarmManager, so
	 * a cancelled alarm drops out of the list.
	 */
	private static List<ScheduledAlarm> alarms() {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarmManager).getScheduledAlarms();
	}

	@After
	public void tearDown() throws Exception {
		// app stays null if launch failed before Start.launch returned; the backend is still
		// stopped.
		if (app != null) Start.quit(app);
		backend.stop();
	}

	@Test
	public void scheduledShownOpenedAndCleared() throws Exception {
		launch("1");
		assertTrue(GSNotifications.IsEnabled());

		// before and after bracket the scheduling calls, so the trigger check allows for clock
		// movement: a 3600 s delay must land between before + 3,600,000 ms and after + 3,600,000
		// ms.
		long before = System.currentTimeMillis();
		// The notification is queued first and pushStart schedules it. The alarms are only
		// inspected after both calls. The last two strings come back as the payload's "intent" and
		// "reward" entries.
		SDLMain.pushNotification("Your raid is ready", 3600, 1, 7, "open_raid", "gems:5");
		SDLMain.pushStart();
		long after = System.currentTimeMillis();

		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		ScheduledAlarm alarm = alarms.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 3600000L && alarm.getTriggerAtMs() <= after + 3600000L);
		// The saved intent is the broadcast wrapped in the alarm's PendingIntent.
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BillingReceiver.class.getName(), fired.getComponent().getClassName());
		assertEquals("Your raid is ready", fired.getStringExtra("notification_text"));
		assertEquals(7, fired.getIntExtra("notification_category", 0));
		Map<String, String> payload = new HashMap<>();
		payload.put("intent", "open_raid");
		payload.put("reward", "gems:5");
		// The payload must compare equal to a map holding exactly these two entries.
		assertEquals(payload, fired.getSerializableExtra("notification_payload"));

		// the alarm goes off: the system hands its broadcast to the manifest's BillingReceiver, which shows the notification
		alarm.operation.send();
		// Idling runs the receiver that the broadcast reached.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Your raid is ready", shadowOf(shown.get(0)).getContentText().toString());

		// the player opens it: the game gets its intent and reward
		EngineCalls.clear();
		// Robolectric records the activity start instead of performing it, so the test hands the
		// intent to the running activity through newIntent.
		shown.get(0).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SDLActivity.class.getName(), opened.getComponent().getClassName());
		app.newIntent(opened);
		// The full call list is the failure message, to show what the engine did receive.
		assertTrue(EngineCalls.calls().toString(), EngineCalls.calls().contains("mcNewIntent(\"open_raid\")"));
		assertTrue(EngineCalls.calls().contains("setNotificationReward(\"gems:5\")"));

		// Firing and opening leave the alarm scheduled, and pushClear is what removes it.
		assertEquals(1, alarms().size());
		SDLMain.pushClear();
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void disabledBySettingsSchedulesNothing() throws Exception {
		launch("0");
		assertFalse(GSNotifications.IsEnabled());

		SDLMain.pushNotification("Your raid is ready", 3600, 1, 7, "open_raid", "gems:5");
		SDLMain.pushStart();

		// GSNotifications schedules nothing for BillingReceiver: the game falls back to its own status bar notifications
		List<ScheduledAlarm> alarms = alarms();
		// Exactly one alarm exists here, and it belongs to the fallback receiver.
		assertEquals(1, alarms.size());
		Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
		assertEquals(StatusBarNotifications.class.getName(), fired.getComponent().getClassName());
	}
}
