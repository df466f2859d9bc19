/*
 * Queues local notification requests in memory, turns them into AlarmManager alarms, saves the
 * queue to a private file, and builds the visible notification when an alarm's intent comes back.
 * addNotification works out an absolute fire time and appends the request to pendingNotifications.
 * flushNotifications cancels earlier alarms, schedules one broadcast PendingIntent per queued
 * request, then writes the queue with saveNotifications. canProcessIntent recognizes those alarm
 * intents by their action, and showNotification turns one into a system notification on the
 * channel created by init. All state lives in static fields shared by every caller, and clearAll
 * empties both the alarm list and the queue.
 */
package com.jalnolix.gsnotifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class LocalNotificationScheduler {
    /**
     * Header values written as the first two characters of notifications.bin, ahead of the request
     * count.
     */
    private static int fileMarker = 123;
    private static int fileVersion = 2;

    private static String defaultChannelId = "channel_default";

    private static String sendNotificationAction = "com.jalnolix.gsnotifications.SEND_NOTIFICATION";
    /**
     * PendingIntents handed to AlarmManager by the last flush, kept so cancelAlarms can withdraw
     * them before rescheduling or on clearAll.
     */
    private static List<PendingIntent> scheduledAlarms = new LinkedList<>();
    /**
     * Requests waiting to be scheduled; flushNotifications reads the queue but does not empty it,
     * so each flush reschedules every queued request.
     */
    private static LinkedList<NotificationRequest> pendingNotifications = new LinkedList<>();

    /**
     * Cancels each remembered alarm both in AlarmManager and as a PendingIntent; a failure on one
     * is logged and the loop moves on, and the list is emptied afterwards in every case.
     */
    private static void cancelAlarms(Context context) {
        AlarmManager alarmManager = getAlarmManager(context);
        for (PendingIntent alarmIntent: scheduledAlarms) {
            try {
                alarmManager.cancel(alarmIntent);
                alarmIntent.cancel();
            } catch (Exception e) {
                GSLogger.e("GSNotifications [local]: ClearAlarmManager: exception: " + e.getMessage());
            }
        }
        scheduledAlarms.clear();

        GSLogger.d("GSNotifications [local]: ClearAlarmManager");
    }
    /**
     * Drops the alarms first, then the queue; the saved file is not touched here.
     */
    static void clearAll(Context context) {
        cancelAlarms(context);
        pendingNotifications.clear();
        GSLogger.d("GSNotifications [local]: ClearNotifications");
    }

    /**
     * Channels exist only from Android O on, so older versions skip creation, just as
     * showNotification sets the channel id only on O and later. Creating the same channel id again
     * does not add a second channel.
     */
    private static void createDefaultChannel(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel(defaultChannelId, "All notifications", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(defaultChannel);
            GSLogger.d("GSNotifications [local]: CreateDefaultNotificationChannel: success");
        } else {
            GSLogger.d("GSNotifications [local]: CreateDefaultNotificationChannel: sdk version doesn't fit");
        }
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * On Android O and later this has to run before the first notification is shown, because
     * showNotification posts to defaultChannelId.
     */
    static void init(Context context) {
        GSLogger.d("GSNotifications [local]: Init: start");
        createDefaultChannel(context);
        GSLogger.d("GSNotifications [local]: Init: finish");
    }

    /**
     * Writes the header characters and the request count, then seven newline-terminated lines per
     * request: text, type, repeat, sound, trigger, fire time in ms and the serialized payload. Any
     * exception, including one in the middle of the loop, is logged and swallowed, so the file can
     * end partway through.
     */
    private static void saveNotifications(Context context) {
        GSLogger.d("GSNotifications [local]: SaveNotifications");

        try {
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(context.openFileOutput("notifications.bin", Context.MODE_PRIVATE), Charset.forName("UTF-8").newEncoder()));

            int notificationsCount = 0;
            // Writer.write(int) emits one character whose code is the value, not its decimal text,
            // so the marker, the version and the count each take up a single character.
            writer.write(fileMarker);
            writer.write(fileVersion);
            writer.write(pendingNotifications.size());
            for (NotificationRequest n: pendingNotifications) {
                writer.write(n.text);
                writer.newLine();
                writer.write(Integer.toString(n.type));
                writer.newLine();
                writer.write(Integer.toString(n.repeat));
                writer.newLine();
                writer.write(Integer.toString(n.sound));
                writer.newLine();
                writer.write(Integer.toString(n.trigger));
                writer.newLine();
                writer.write(Long.toString(n.fireTime));
                writer.newLine();
                writer.write(GSServices.HashMapSerialize(n.payload));
                writer.newLine();
                notificationsCount++;
            }

            GSLogger.d("GSNotifications [local]: SaveNotifications: Saved notifs: " + notificationsCount);

            // Closing flushes the buffered text, and it is reached only when every write
            // succeeded.
            writer.close();
        } catch (Exception e) {
            GSLogger.e("GSNotifications [local]: SaveNotifications: Can't save notification queue: " + e.toString());
        }
    }

    /**
     * Returns null when the intent is null, has no extras or lacks the notification_payload key;
     * otherwise the extra is cast unchecked to the string map that flushNotifications stored.
     */
    static HashMap<String, String> getPayloadFromIntent(Intent intent){
        HashMap<String, String> payload = null;
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            if (intent.hasExtra("notification_payload")) {
                payload = (HashMap<String, String>) intent.getSerializableExtra("notification_payload");
            }
        }
        return payload;
    }

    /**
     * Rebuilds all alarms from the queue. Earlier alarms are cancelled first so no request is
     * scheduled twice; then each request gets its own broadcast PendingIntent, and the queue is
     * saved once at the end.
     */
    static void flushNotifications(Context context, Class<?> mainActivityClass) {
        if (scheduledAlarms.size() > 0) {
            cancelAlarms(context);
        }

        GSLogger.d("GSNotifications [local]: FlushNotifications: " + pendingNotifications.size());

        AlarmManager alarmManager = getAlarmManager(context);
        // Request codes start at 102 because tag is incremented before use, and separate codes
        // keep the PendingIntents of different requests apart. Example: three queued requests get
        // codes 102, 103 and 104.
        int tag = 101;
        for (NotificationRequest n: pendingNotifications){

            Intent alarmIntent = new Intent(context, mainActivityClass);

            tag++;
            alarmIntent.setAction(sendNotificationAction);
            alarmIntent.putExtra("notification_text", n.text);
            alarmIntent.putExtra("notification_type", n.type);
            alarmIntent.putExtra("notification_sound", n.sound);
            // The trigger value travels under the notification_category key, which
            // showNotification reads back.
            alarmIntent.putExtra("notification_category", n.trigger);
            alarmIntent.putExtra("notification_payload", n.payload);

            try {
                PendingIntent alarm;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // One-shot requests use FLAG_ONE_SHOT. FLAG_CANCEL_CURRENT replaces any
                    // existing PendingIntent with the same code, and FLAG_IMMUTABLE is added only
                    // from API level M, where it first exists.
                    alarm = PendingIntent.getBroadcast(context, tag, alarmIntent, (n.repeat == 0 ? PendingIntent.FLAG_ONE_SHOT : 0) | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    alarm = PendingIntent.getBroadcast(context, tag, alarmIntent, (n.repeat == 0 ? PendingIntent.FLAG_ONE_SHOT : 0) | PendingIntent.FLAG_CANCEL_CURRENT);
                }
                long timeMs = n.fireTime;

                // A repeat of 0 sets one wake-up alarm at the absolute wall-clock time, and 1, 2
                // and 3 repeat every day, 7 days and 30 days. Any other value schedules no alarm,
                // yet the PendingIntent is still remembered and the stats call still runs.
                if (n.repeat == 0) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, timeMs, alarm);
                }

                if (n.repeat == 1)
                    alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, timeMs, AlarmManager.INTERVAL_DAY, alarm);
                if (n.repeat == 2)
                    alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, timeMs, AlarmManager.INTERVAL_DAY*7, alarm);
                if (n.repeat == 3)
                    alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, timeMs,  AlarmManager.INTERVAL_DAY*30, alarm);

                GSLogger.d("GSNotifications [local]: FlushNotifications: Added exact notif at: " + n.fireTime + ", now: " +
                        System.currentTimeMillis() + ", left seconds: " + (n.fireTime - System.currentTimeMillis()) / 1000 + ", repeat: " + n.repeat);

                GSNotifications.sendFlushedStats(n.trigger);

                scheduledAlarms.add(alarm);

            } catch (Exception e) {
                GSLogger.w("GSNotifications [local]: FlushNotifications: exception during scheduling: " + e.getMessage());
            }
        }
        // Saved after scheduling, so the file matches the queue even for requests whose scheduling
        // threw.
        saveNotifications(context);
    }

    /**
     * True only for a non-null intent whose action equals sendNotificationAction, which
     * flushNotifications sets on every alarm intent.
     */
    static boolean canProcessIntent(Intent i) {
        boolean result = false;
        if (i != null){
            String action = i.getAction();
            if (action != null && action.equals(sendNotificationAction)){
                result = true;
            }
        }
        GSLogger.d("GSNotifications [local]: CanProcessReceivedIntent: intent: " + (i == null ? "null" : i.toString()) +
                ", result: " + result);

        return result;
    }

    /**
     * Builds a launch intent for the main activity that carries the alarm's payload and category,
     * wraps it as the tap action, and posts a notification titled with the app label and showing
     * notification_text.
     */
    static void showNotification(Context context, Intent intent) {
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        String text = intent.getStringExtra("notification_text");

        GSLogger.d("GSNotifications [local]: OnReceive: notification to show up in [" + System.currentTimeMillis()
                + "]: " + text + ", extras: " + (intent.getExtras() == null ? "null" : intent.getExtras().toString()));

        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.setClass(context.getApplicationContext(), GSNotifications.getMainActivityClass());
        mainIntent = GSNotifications.markIntentAsGINotification(mainIntent);
        if (intent.getExtras() != null) {
            if (intent.hasExtra("notification_payload")) {
                HashMap<String, String> payload = (HashMap<String, String>) intent.getSerializableExtra("notification_payload");
                mainIntent.putExtra("notification_payload", payload);
            }
            if (intent.hasExtra("notification_category")) {
                int category = intent.getIntExtra("notification_category", 0);
                mainIntent.putExtra("notification_category", category);
            }
        }

        PendingIntent contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so a tap opens the app with the payload of the latest notification.
            contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int iconID = GSNotifications.getMainActivityNotificationIcon();
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(iconID)
                .setContentText(text);

        builder.setContentTitle(appName);

        try {
            builder.setLargeIcon(GSNotifications.getLargeIcon(context));
        }
        catch (Exception e) {
            GSLogger.e("GSNotifications [local]: setting up large icon failed: " + e.getMessage());
        }

        // trying to add lights and vibration
        try {
            // getPermissionInfo throws when the VIBRATE permission is not defined on the device,
            // and that case falls back to lights only. The call checks that the permission exists,
            // not that the app holds it.
            context.getPackageManager().getPermissionInfo(Manifest.permission.VIBRATE, PackageManager.GET_META_DATA);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        } catch (Exception e) {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
            GSLogger.e("GSNotifications [local]: setting up lights failed: " + e.getMessage());
        }

        builder.setContentIntent(contentIntent)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            GSLogger.d("GSNotifications [local]: OnReceive: Setting default channel");
            builder.setChannelId(defaultChannelId);

            // The category falls back to 0 when the extra is missing, and events are cleared
            // before the local push event is recorded.
            int notificationCategory = intent.getIntExtra("notification_category", 0);
            GSNotifications.clearEvents();
            GSNotifications.recordLocalPushEvent(context, notificationCategory);

        } else {
            GSLogger.e("GSNotifications [local]: OnReceive: deliver event for each toast!");
        }

        // The id is the hash of the fixed string "local", so every local notification shares one
        // id and a new one replaces the one still shown.
        mNotificationManager.notify(new StringBuffer().append("local").toString().hashCode(), builder.build());
    }

    /**
     * time is a delay in seconds from now; multiplying by 1000L does the math in long, so large
     * delays do not overflow int.
     */
    static void addNotification(String text, int type, int time, int repeat, int sound, int category, HashMap<String, String> payload) {
        NotificationRequest n = new NotificationRequest();
        n.text = text;
        n.type = type;
        n.fireTime = System.currentTimeMillis() + time*1000L;
        n.repeat = repeat;
        n.sound = sound;
        n.trigger = category;
        n.payload = payload;

        // A past fire time drops a one-shot request; a repeating one is moved forward by whole
        // intervals until it lies in the future.
        if (n.fireTime < System.currentTimeMillis()) { // Trying to correct time
            GSLogger.d("GSNotifications [local]: AddNotification: Correcting time for notif");
            if (n.repeat == 0) {
                GSLogger.d("GSNotifications [local]: AddNotification: Ignoring");
                return;
            } //Ignore non recurrent notification in past

            long interval = 0;
            if (n.repeat == 1)
                interval = AlarmManager.INTERVAL_DAY;
            if (n.repeat == 2)
                interval = AlarmManager.INTERVAL_DAY*7;
            if (n.repeat == 3)
                interval = AlarmManager.INTERVAL_DAY*30;

            // At most 99 shifts are applied, because reaching the 100th drops the request.
            // Example: a daily request 25 hours in the past moves to 1 hour ago, then to 23 hours
            // ahead, after two shifts. A repeat outside 1..3 leaves interval at 0, so the loop
            // runs to the cap and the request is dropped.
            int count = 0;
            while (n.fireTime < System.currentTimeMillis()) {
                n.fireTime = n.fireTime + interval;
                count++;
                if (count >= 100) {
                    GSLogger.d("GSNotifications [local]: AddNotification: Ignoring - too far");
                    return;
                }
            }

            GSLogger.d("GSNotifications [local]: AddNotification: Corrected!");
        }

        // Only requests with a future fire time reach the queue, and nothing is scheduled until
        // flushNotifications runs.
        pendingNotifications.add(n);
        GSLogger.d("GSNotifications [local]: AddNotification: Add notif: in " + (n.fireTime - System.currentTimeMillis()) / 1000 + " seconds, type: " +
                type + ", repeat: " + repeat + ", sound: " + sound + ", text: " + text);
    }

    static void noOp() {};
}
