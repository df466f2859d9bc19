/*
 * AddNotification only queues entries. FlushNotifications first cancels the alarms of the previous
 * flush, then gives each queued entry an alarm whose request code is its index, empties the queue
 * and stores how many alarms were set. That stored count tells the next flush or
 * ClearNotifications which codes to cancel. The alarm broadcast comes back to onReceive, which
 * builds the visible notification with a tap intent that reopens SDLActivity. On Android 8 and
 * later, Init must run first so the channel used by onReceive exists.
 */
package com.elravo.cloudraiders;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

// Local status bar notifications, used when the GSNotifications service is off: the game adds notifications,
// pushStart schedules them with the AlarmManager, and the alarm (received here) shows them
public class StatusBarNotifications extends BroadcastReceiver
{
	/**
	 * Channel id shared by Init and the builder in onReceive.
	 */
	private static final String CHANNEL_ID = "game";
	private static final String PREFS = "StatusBarNotifications";
	/**
	 * Count of alarms set by the last flush; cancelAlarms walks request codes from 0 up to it.
	 */
	private static final String PREFS_SCHEDULED = "scheduled";

	/**
	 * A queued notification waiting for FlushNotifications; repeat 0 means once, and any other
	 * value means daily.
	 */
	private static class Pending
	{
		MyNotification notification;
		int repeat;
		String intent;
		String reward;
	}

	/**
	 * Also the lock object for every access, since the game may add entries while a flush runs.
	 */
	private static final List<Pending> mPending = new ArrayList<Pending>();

	public static void Init(SDLActivity activity)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null)
			{
				// Creating a channel whose id already exists doesn't add a second one, so Init may
				// run on each start.
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						activity.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
		}
	}

	public static void AddNotification(String text, int badge, int delay, int repeat, int sound, String intent, String reward)
	{
		Pending p = new Pending();
		p.notification = new MyNotification(text, delay, badge);
		p.repeat = repeat;
		p.intent = intent;
		p.reward = reward;
		synchronized (mPending)
		{
			mPending.add(p);
		}
	}

	public static void FlushNotifications(Context context)
	{
		// The previous alarms are cleared first because only as many codes as are scheduled now
		// get overwritten: if the last flush set 5 and this one sets 2, codes 2 to 4 would
		// otherwise keep firing.
		cancelAlarms(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		int count = 0;
		synchronized (mPending)
		{
			for (Pending p : mPending)
			{
				Intent alarmIntent = new Intent(context, StatusBarNotifications.class);
				// The index serves as both the PendingIntent request code and the notification id,
				// keeping each alarm and each shown notification distinct.
				alarmIntent.putExtra("notification_id", count);
				alarmIntent.putExtra("notification_text", p.notification.getText());
				alarmIntent.putExtra("notification_type", p.notification.getType());
				alarmIntent.putExtra("cr_intent", p.intent);
				alarmIntent.putExtra("reward", p.reward);

				PendingIntent alarm = PendingIntent.getBroadcast(context, count, alarmIntent,
						PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				if (p.repeat == 0)
				{
					// The time is a wall-clock trigger that wakes the device; a repeating entry
					// keeps the same first trigger and then fires every day.
					alarmManager.set(AlarmManager.RTC_WAKEUP, p.notification.getTime(), alarm);
				}
				else
				{
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, p.notification.getTime(), AlarmManager.INTERVAL_DAY, alarm);
				}
				IntLog.d("MC_dev", "StatusBarNotifications: scheduled '" + p.notification.getText() + "' at " + p.notification.getTime());
				count++;
			}
			// Queued entries are scheduled only once; AddNotification must be called again before
			// the next flush.
			mPending.clear();
		}

		// Example: three queued entries get request codes 0, 1 and 2, and the stored count is 3.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(PREFS_SCHEDULED, count).apply();
	}

	public static void ClearNotifications(Context context)
	{
		synchronized (mPending)
		{
			mPending.clear();
		}
		cancelAlarms(context);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
		{
			manager.cancelAll();
		}
	}

	private static void cancelAlarms(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int scheduled = prefs.getInt(PREFS_SCHEDULED, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < scheduled; i++)
		{
			// Intent matching ignores extras, so a bare intent to this receiver finds the alarm
			// with the same request code; FLAG_NO_CREATE returns null when there is none.
			PendingIntent alarm = PendingIntent.getBroadcast(context, i, new Intent(context, StatusBarNotifications.class),
					PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (alarm != null)
			{
				alarmManager.cancel(alarm);
				// Cancelling the PendingIntent too keeps a later lookup from finding it.
				alarm.cancel();
			}
		}
		// Stored as 0 so a second cancel has nothing left to do.
		prefs.edit().putInt(PREFS_SCHEDULED, 0).apply();
	}

	// The alarm of a scheduled notification: show it; opening it starts the game with its intent and reward
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String text = intent.getStringExtra("notification_text");
		IntLog.d("MC_dev", "StatusBarNotifications: showing '" + text + "'");

		Intent mainIntent = new Intent(context, SDLActivity.class);
		// NEW_TASK is required to start an activity from a receiver context, and SINGLE_TOP hands
		// the extras to a running top instance instead of creating a new one.
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (intent.getStringExtra("cr_intent") != null)
		{
			mainIntent.putExtra("cr_intent", intent.getStringExtra("cr_intent"));
		}
		if (intent.getStringExtra("reward") != null)
		{
			mainIntent.putExtra("reward", intent.getStringExtra("reward"));
		}
		// The request code follows the notification id, so each notification's tap carries its own
		// extras; FLAG_UPDATE_CURRENT refreshes them when the id is reused.
		PendingIntent contentIntent = PendingIntent.getActivity(context, intent.getIntExtra("notification_id", 0), mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Android 8 and later need the channel constructor, while older versions use the one
		// without a channel.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
		// Auto-cancel removes the notification once it is tapped.
		builder.setSmallIcon(R.drawable.notif_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null)
		{
			// Posting with an id that is already shown replaces that notification.
			manager.notify(intent.getIntExtra("notification_id", 0), builder.build());
		}
	}
}
