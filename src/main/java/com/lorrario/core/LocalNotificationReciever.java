/*
 * Shows a local notification when a scheduled alarm fires, and schedules and cancels those alarms.
 * scheduleNotification builds a broadcast intent addressed to this receiver, puts the text in its
 * "text" extra and hands it to AlarmManager. When the alarm fires, onReceive turns that text into
 * a notification that opens the app. cancelAllNotifications clears the notifications on screen and
 * the alarms for a fixed range of request codes. getIntent and scheduleNotification go through
 * SDLActivity.mSingleton, so that activity must exist when they run.
 */
package com.lorrario.core;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elravo.cloudraiders.R;
import com.elravo.cloudraiders.SDLActivity;

public class LocalNotificationReciever extends BroadcastReceiver {

	final static String NOTIFICATION_CHANNEL_ID = "notify_001";
	final static int START_NOTIFICATION_ID = 100;
	/**
	 * Inclusive upper bound, so cancelAllNotifications covers request codes 100 through 104, five
	 * in all.
	 */
	final static int END_NOTIFICATION_ID = START_NOTIFICATION_ID + 4;

	@Override
	public void onReceive(Context context, Intent intent) {
		String notificationText = intent.getStringExtra("text");
		@SuppressWarnings("deprecation")
		android.app.Notification.Builder builder = new android.app.Notification.Builder(
				context);

		Context appContext = context.getApplicationContext();
		String packageName = appContext.getPackageName();

		PackageManager packageManager = appContext.getPackageManager();
		Intent launch = packageManager.getLaunchIntentForPackage(packageName);
		// Tapping the notification fires the package's launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0,
				launch, 0);

		builder
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setContentText(notificationText).setAutoCancel(true)
				.setSmallIcon(R.drawable.notif_icon).setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Channels exist only from Android O. The channel is created on the first delivery and
		// looked up on later ones.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = notificationManager
					.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
			if (notificationChannel == null) {
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				notificationChannel = new NotificationChannel(
						NOTIFICATION_CHANNEL_ID, "Solitaire chanel",
						importance);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			builder.setChannelId(NOTIFICATION_CHANNEL_ID);
		}

		// The fixed id 0 means each new notification replaces any earlier one still on screen
		// instead of stacking.
		notificationManager.notify(0, builder.build());

	}

	/**
	 * Each distinct requestCode yields its own PendingIntent, so alarms with different codes
	 * coexist. Only codes 100 to 104 are reached by cancelAllNotifications.
	 */
	public static void scheduleNotification(String text, int delayInSeconds,
			int requestCode) {
		AlarmManager alarmManager = (AlarmManager) SDLActivity.mSingleton
				.getSystemService(android.content.Context.ALARM_SERVICE);
		Intent intent = getIntent();
		intent.putExtra("text", text);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				SDLActivity.mSingleton, requestCode, intent,
				PendingIntent.FLAG_ONE_SHOT);
		// Wall-clock target time: for delayInSeconds 60 it is now plus 60000 ms. RTC_WAKEUP wakes
		// the device when that time arrives.
		long futureInMillis = System.currentTimeMillis() + delayInSeconds * 1000;
		alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis,
				pendingIntent);
	}

	/**
	 * Used both to schedule and to cancel. PendingIntent matching ignores extras, so an intent
	 * built here without text still matches a scheduled one.
	 */
	private static Intent getIntent() {
		Intent intent = new Intent(
				"android.media.action.DISPLAY_NOTIFICATION");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setClass(SDLActivity.mSingleton,
				LocalNotificationReciever.class);
		return intent;
	}
	
	public static void cancelAllNotifications(Context context) {		
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		for (int i = START_NOTIFICATION_ID; i <= END_NOTIFICATION_ID; i++) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, getIntent(),
					PendingIntent.FLAG_ONE_SHOT);
			pendingIntent.cancel();
			mgr.cancel(pendingIntent);
		}		
	}
}
