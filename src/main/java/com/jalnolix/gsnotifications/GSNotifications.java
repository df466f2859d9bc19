/*
 * Runs a static notification service that only works when a server setting allows it and a client
 * helper class, found by reflection, is in place; it also reports notification events as stats.
 * Init can be called directly or lazily through InitIfNeeded from OnReceive,
 * CanProcessReceivedIntent and OnResume. It stores the context, resolves the client package,
 * derives the server flag in configure and checks the helper in isGameInterfaceSettled; only then
 * does it start LocalNotificationScheduler and set mEnabled. All state is held in static fields,
 * shared by the instance built with a GSServices object and by receiver calls made without one;
 * when mServices is null, settings come from the "giNotifications" SharedPreferences. restart runs
 * deinit and then Init, and local push events stored in preferences are reported on the next
 * OnResume.
 */
package com.jalnolix.gsnotifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;

public class GSNotifications implements GSService
{
	/**
	 * Guards Init so that its body runs once until deinit resets the flag.
	 */
	private static boolean mInitialized = false;
    private static GSServices mServices = null;
    private static boolean mEnabled = false;
	private static boolean mEnabledByServer = false;
	static boolean mCheatServerEnabled = false;
	/**
	 * Package-visible, and required by saveData and loadData; while it is null, preference reads
	 * return "" and writes are dropped.
	 */
	static Context mContext = null;
	/**
	 * Prefix for the reflective helper lookup; kept in preferences under "client_package" so that
	 * later Init calls with "" can restore it.
	 */
	private static String mClientPackage = "";

	/**
	 * The only instance field; static code paths cannot reach it, so callbacks fire only through
	 * OnNewIntent on an instance.
	 */
	private GSNotificationListener mNotificationListener = null;

    /**
     * Stores the services object in a static field, so every static method uses whatever the most
     * recently built instance supplied.
     */
    public GSNotifications(GSServices oServices)
	{
		GSLogger.d("GSNotifications [main]: created");
        mServices = oServices;
	}

	/**
	 * May run Init with an empty client package, which then takes the package saved by an earlier
	 * Init.
	 */
	public static boolean CanProcessReceivedIntent (final Context context, final Intent intent)
	{
		GSLogger.d("GSNotifications [main]: CanProcessReceivedIntent, intent: "
				+ (intent != null ? intent.toString() : "null"));
		InitIfNeeded(context, "");

		final boolean result = IsEnabled() && LocalNotificationScheduler.canProcessIntent(intent);
		GSLogger.d("GSNotifications [main]: CanProcessReceivedIntent, result: " + result);
		return result;
	}

	/**
	 * A no-op while mEnabled is false, so Init sets mEnabled before calling it.
	 */
	public static void ClearNotifications(Context context)
	{
		if (!IsEnabled())
		{
			GSLogger.d("GSNotifications [main]: ClearNotifications: cannot add because service is disabled");
			return;
		}

		GSLogger.d("GSNotifications [main]: ClearNotifications");
		LocalNotificationScheduler.clearAll(context);
	}

	public static void Init(Context context, String clientPackage)
	{
		if (mInitialized)
		{
			GSLogger.w("GSNotifications [main]: Init: already initialized");
		} else
		{
			GSLogger.d("GSNotifications [main]: Init: start");
			mInitialized = true;
			// mContext has to be set before loadString, saveData and configure, because they
			// return "" or skip the write without it.
			mContext = context;

			// An empty package means the saved one is used, as on a receiver-triggered or restart
			// Init; a non-empty one overwrites the saved value.
			if (clientPackage.isEmpty())
			{
				mClientPackage = loadString("client_package");
			} else
			{
				saveData("client_package", clientPackage);
				mClientPackage = clientPackage;
			}

			// Runs before the enable check below, because it sets mEnabledByServer.
			configure();
			boolean gameInterfaceSettled = isGameInterfaceSettled(context);

            if(mServices != null)
                mServices.IsInited();

			// Both conditions must hold before the scheduler is started; otherwise mEnabled stays
			// false and every public entry point returns early.
			if(isEnabledByServer() && gameInterfaceSettled)
			{
				LocalNotificationScheduler.init(context);
				mEnabled = true;
				ClearNotifications(mContext);
			}
			GSLogger.d("GSNotifications [main]: Init: finish; ready: " + mEnabled
					+ ", enabled by server: " + isEnabledByServer()
					+ ", game interface settled: " + gameInterfaceSettled
					+ "client package: " + mClientPackage
			);
			if(!gameInterfaceSettled)
			{
				if(mServices != null)
					mServices.AlertError("GSNotifications [main]: Game interface isn't settled up properly! Notifications may be not delivered.", "gsnotifications_game_interface_failed");
				else
					GSLogger.e("GSNotifications [main]: Game interface isn't settled up properly! Notifications may be not delivered. BTW: system wasn't initialized properly.");
			}
		}

		// Runs on every Init call, including the "already initialized" case, so the event and the
		// token request repeat each time.
		if(mServices != null)
		{
			mServices.RecordInnerEvent(new AdsEvent("notification_inited")
					.With("ready", mEnabled)
					.With("server_enabled", isEnabledByServer())
					.With("game_interface", isGameInterfaceSettled(context))
			);
		}
		requestFirebasePushToken();
	}

	public static boolean IsCheatServerEnabled()
	{
		return mCheatServerEnabled;
	}

	public static boolean IsEnabled()
	{
		return mEnabled;
	}

	/**
	 * Builds the log values from the intent, but the scheduler receives the whole intent; the text
	 * and category read here are used only for logging.
	 */
	public static void OnReceive(final Context context, final Intent intent)
	{
		GSLogger.d("GSNotifications [main]: OnReceive, intent: " + (intent != null ? intent.toString() : "null"));
		GSLogger.d("GSNotifications [main]: OnReceive, extras: "
				+ (intent != null ?
				(intent.getExtras() != null
						? intent.getExtras().toString() : "null extras")
				: "null intent")
		);

		String notificationText = "";
		int notificationCategory = 0;


		InitIfNeeded(context, "");


		final boolean canBeProcessed = LocalNotificationScheduler.canProcessIntent(intent);
		final boolean isEnabled = IsEnabled();

		GSLogger.d("GSNotifications [main]: OnReceive, can be processed: " + canBeProcessed
				+ ", service is enabled: " + isEnabled);


		if(intent != null && canBeProcessed && isEnabled)
		{
			if (intent.hasExtra("notification_text"))
			{
				notificationText  = intent.getStringExtra("notification_text");
			}
			if (intent.hasExtra("notification_category"))
			{
				notificationCategory = intent.getIntExtra("notification_category", 0);
			}

			GSLogger.d("GSNotifications [main]: OnReceive: notification goes through local notifications: " +
					System.currentTimeMillis() + ", message: " + notificationText + ", category: " + notificationCategory);
			LocalNotificationScheduler.showNotification(context, intent);
		}
	}

	/**
	 * Changing the flag makes restart recompute the server flag, but only once a GSServices
	 * instance exists; before that, the new value is simply read by the next configure or
	 * isEnabledByServer call.
	 */
	public static void SetCheatServerEnabled(boolean enabled)
	{
		boolean prevStatus = mEnabledByServer;

		mCheatServerEnabled = enabled;
		GSLogger.d("GSNotifications [main]: SetCheatServerEnabled: " + prevStatus + " => " + mCheatServerEnabled);

		if(mServices != null)
			restart();
		else
			GSLogger.w("GSNotifications [main]: SetCheatServerEnabled: skipping restart as notifications system wasn't created yet");
	}

	/**
	 * Lazy entry used by receivers and OnResume, where Init may not have been called yet in this
	 * process.
	 */
	private static void InitIfNeeded(Context context, String clientPackage)
	{
		GSLogger.d("GSNotifications [main]: InitIfNeeded: mInitialized = " + mInitialized);
		if(!mInitialized)
		{
			GSLogger.d("GSNotifications [main]: InitIfNeeded: start");
			Init(context, clientPackage);
			GSLogger.d("GSNotifications [main]: InitIfNeeded: finish");
		}
	}

	/**
	 * Without services, the value persisted by an earlier configure is used, so receivers started
	 * in a fresh process follow the last known server decision; with services, the setting (or the
	 * cheat override) is persisted for those later runs.
	 */
	private static void configure()
    {
        if(mServices == null)
		{
			mEnabledByServer = loadString("notifications_enabled").equalsIgnoreCase("1");
		}
		else
        {
			if(mCheatServerEnabled)//cheats stuff
			{
				mEnabledByServer = true;
				GSLogger.w("GSNotifications [main]: Configure: enabledByServer with cheat and saved");
			}
            else
			{
				mEnabledByServer = mServices.GetSettings().GetSettingString("notifications_enabled", "0").equalsIgnoreCase("1");
			}

        	saveData("notifications_enabled", mEnabledByServer ? "1" : "0");

    	}
        GSLogger.d("GSNotifications [main]: Configure: mEnabledByServer = " + mEnabledByServer);
    }

	//mServices can be null here
	private static void deinit()
	{
		GSLogger.d("GSNotifications [main]: Deinit: start");
		LocalNotificationScheduler.noOp();
		mInitialized = false;
		mEnabledByServer = false;
		mEnabled = false;
		mContext = null;
		GSLogger.d("GSNotifications [main]: Deinit: finish");
	}

	/**
	 * Resolves "<client package>.notifications.NotificationsHelper"; for example,
	 * "com.example.app" gives "com.example.app.notifications.NotificationsHelper". With an empty
	 * package the name begins with ".", the lookup fails and null is returned.
	 */
	static Class<?> getHelperClass()
	{
		Class<?> resultHelperClass = null;
		try
		{
			String helperClassName = mClientPackage + ".notifications." + "NotificationsHelper";
			resultHelperClass = Class.forName(helperClassName);
		}
		catch (Exception e)
		{
			GSLogger.e("GSNotifications [main]: GetMainActivity: can't find notifications helper class "
					+ mClientPackage
					+ ".notifications.NotificationsHelper': "
					+ e.getMessage()
			);
			return null;
		}


		return resultHelperClass;
	}

	/**
	 * Calls the helper's no-argument static GetMainActivityClass with a null receiver; a null
	 * return makes the toString log throw, and the catch then leaves the result null.
	 */
	static Class<?> getMainActivityClass()
	{
		Class<?> helperClass = getHelperClass();

		if (helperClass != null)
		{
			Class<?> resultClass = null;

			try
			{
				Method mainActivityClassGetterMethod = helperClass.getMethod("GetMainActivityClass");
				resultClass = (Class<?>)mainActivityClassGetterMethod.invoke(null);
				GSLogger.d("GSNotifications [main]: GetMainActivityClass: got: " + resultClass.toString());
			}
			catch (Exception e)
			{
				GSLogger.d("GSNotifications [main]: GetMainActivityClass: can't call GetMainActivityClass: "
						+ e.getMessage()
				);
			}
			return resultClass;
		} else
		{
			GSLogger.d("GSNotifications [main]: GetMainActivityClass: can't get main activity");
			return null;
		}
	}

	/**
	 * Returns 0 on any failure, and isGameInterfaceSettled reads 0 as "no icon".
	 */
	static int getMainActivityNotificationIcon()
	{
		Class<?> helperClass = getHelperClass();

		if(helperClass != null)
		{
			try
			{
				Method mainActivityClassGetterMethod = helperClass.getMethod("GetMainActivityNotificationIcon");
				int icon = (Integer)mainActivityClassGetterMethod.invoke(null);
				GSLogger.d("GSNotifications [main]: GetMainActivityNotificationIcon: got: " + icon);

				return icon;
			}
			catch (Exception e)
			{
				GSLogger.e("GSNotifications [main]: GetMainActivityNotificationIcon: can't call GetMainActivityNotificationIcon: "
						+ e.getMessage()
				);
			}
		}
		else
		{
			GSLogger.e("GSNotifications [main]: GetMainActivityNotificationIcon: can't get main activity");
		}
		return 0;
	}

	/**
	 * The cheat flag wins over the stored server value without changing mEnabledByServer.
	 */
	private static boolean isEnabledByServer()
    {
		if(mCheatServerEnabled)
		{
			GSLogger.w("GSNotifications [main]: IsEnabledByServer: enabled with cheat");
			return true;
		}
        return mEnabledByServer;
    }

	/**
	 * The token arrives asynchronously; mServices is checked when the callback runs, not when the
	 * request is made.
	 */
	private static void requestFirebasePushToken()
	{
		try
		{
			GSLogger.d("GSNotifications [main]: RequestFirebasePushToken: started");

			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
					new OnCompleteListener<String>()
					{
						@Override
						public void onComplete(Task<String> task)
						{
							if(!task.isSuccessful())
							{
								GSLogger.d("GSNotifications [main]: RequestFirebasePushToken: failed to get FirebaseInstanceId");
							}
							else
							{
								try
								{
									String fbtoken = task.getResult().toString();
									GSLogger.d("GSNotifications [main]: RequestFirebasePushToken: received firebase push token: " + fbtoken);
									if(mServices != null)
									{
										mServices.RecordInnerEvent(new AdsEvent("notification_push_token_got")
												.With("push_token", fbtoken)
										);
									}
								}
								catch (Exception e)
								{
									GSLogger.e("GSNotifications [main]: RequestFirebasePushToken: failed to get token of FirebaseInstanceId: " +e.toString());
								}
							}
						}
					}
			);
		}
		catch (Exception e)
		{
			GSLogger.d("GSNotifications [main]: RequestFirebasePushToken: failed to request FirebaseInstanceId: " +e.toString());
		}
	}

	/**
	 * The context is captured before deinit nulls mContext, and Init then reloads the client
	 * package from preferences using it.
	 */
	private static void restart()
	{
		GSLogger.d("GSNotifications [main]: Restart: started");
		Context currentContext = mContext;
		deinit();
		Init(currentContext, "");
		GSLogger.d("GSNotifications [main]: Restart: finished");
	}

	/**
	 * Does nothing until Init has enabled the service; fireDate is used only to make the scheduled
	 * time readable in the log.
	 */
	public void AddNotification(String text, int type, int triggerSeconds, int repeat, int sound, int category, HashMap<String, String> payload)
	{
		if (!IsEnabled())
		{
			GSLogger.d("GSNotifications [main]: AddNotification: cannot add because service is disabled");
			return;
		}

		GSLogger.d("GSNotifications [main]: AddNotification: in " + triggerSeconds
				+ " seconds (fire at: " + fireDate(triggerSeconds)
				+ "), type: " + type
				+ ", repeat: " + repeat
				+ ", sound: " + sound
				+ ", text: " + text
				+ ", payload: " + (payload != null ? payload.toString() : "null")
		);
		LocalNotificationScheduler.addNotification(text, type, triggerSeconds, repeat, sound, category, payload);
	}

	public void AddNotification(String text, int type, int triggerSeconds, int repeat, int sound, int category)
	{
		AddNotification(text, type, triggerSeconds, repeat, sound, category, null);
	}

	public void FlushNotifications(Context context, Class<?> onFlushClass)
	{
		if (!IsEnabled())
		{
			GSLogger.d("GSNotifications [main]: FlushNotifications: cannot add because service is disabled");
			return;
		}

		GSLogger.d("GSNotifications [main]: FlushNotifications");
		LocalNotificationScheduler.flushNotifications(context, onFlushClass);
	}

	@Override
	public boolean IsInitialized()
	{
		return mInitialized;
	}

	/**
	 * Only intents carrying the mark added by markIntentAsGINotification count as opened
	 * notifications; trigger -1 marks the local provider.
	 */
	public void OnNewIntent(Intent intent)
	{
		if (!IsEnabled())
		{
			GSLogger.d("GSNotifications [main]: OnNewIntent: cannot add because service is disabled");
			return;
		}

		GSLogger.d("GSNotifications [main]: OnNewIntent: intent: " + intent.toString());
		GSLogger.d("GSNotifications [main]: OnNewIntent: extras: "
				+ ((intent.getExtras() != null ? intent.getExtras().toString() : "null"))
		);

		if(intent.getExtras() != null)
		{
			int notificationCategory = intent.getIntExtra("notification_category",0);

			if (isMarkedIntent(intent))
			{
				GSLogger.d("GSNotifications [main]: OnNewIntent: marked as GINotification");
				sendOpenedStats("local", notificationCategory, -1);

				fireNotificationCallback(intent);
			}
			else
			{
				GSLogger.d("GSNotifications [main]: OnNewIntent: no mark found (opened from an icon directly), skip stats sending");
			}
		}
	}

	/**
	 * Reports the push events gathered since the last resume and then clears them, so each stored
	 * entry is sent at most once.
	 */
	@Override
	public void OnResume(Activity mainActivity)
	{
		GSLogger.d("GSNotifications [main]: OnResume");
		InitIfNeeded(mainActivity, "");

		String pushedEvents = loadPushEvents("local");
		if(!pushedEvents.isEmpty())
		{
			sendPushedStats("local", pushedEvents);
			clearEvents("local");
		}
	}

	@Override
	public void OnSettingsUpdated()
	{
		GSLogger.d("GSNotifications [main]: OnSettingsUpdated: restarting service");
		restart();
	}

	/**
	 * Uses the caller's context rather than mContext, so it works even before Init has run in a
	 * receiver process.
	 */
	static void recordLocalPushEvent(Context context, int category)
	{
		appendPushEvent(context, "local", category, -1);
	}

	public void SetNotificationListener(GSNotificationListener listener)
	{
		GSLogger.d("GSNotifications [main]: SetNotificationCallback, was: " + (mNotificationListener != null ? mNotificationListener.toString() : "null"));
		mNotificationListener = listener;
		GSLogger.d("GSNotifications [main]: SetNotificationCallback, now: " + (mNotificationListener != null ? mNotificationListener.toString() : "null"));
	}

	private void fireNotificationCallback(Intent intent)
	{
		GSLogger.d("GSNotifications [main]: FireNotificationCallback: intent: " + (intent != null ? intent.toString() : "null"));

		if(mNotificationListener != null)
		{
			HashMap<String, String> aPayload = LocalNotificationScheduler.getPayloadFromIntent(intent);
			GSLogger.d("GSNotifications [main]: FireNotificationCallback: aPayload: " + (aPayload != null ? aPayload.toString() : "null"));
			mNotificationListener.OnNotificationOpened(aPayload);
		}
		else
		{
			GSLogger.d("GSNotifications [main]: FireNotificationCallback: skip as callback is null");
		}
	}

	/**
	 * Expects the "category:trigger," list built by appendPushEvent; for example, "3:-1,5:-1,"
	 * splits into "3:-1" and "5:-1", since split drops the trailing empty piece. A parse failure
	 * ends the loop at that entry.
	 */
	private void sendPushedStats(String aPlatform, String sPushList)
	{
		GSLogger.d("GSNotifications [main]: SendStatsNotificationPushed: " + aPlatform + " = " + sPushList);

		if (sPushList.contains(","))
		{
			try
			{
				String[] aEventList = sPushList.split(",");
				for (String aEvent : aEventList)
				{
					String[] aCategoryTrigger = aEvent.split(":");
					mServices.RecordInnerEvent(new AdsEvent("notification_pushed")
							.With("provider", aPlatform)
							.With("category", Integer.parseInt(aCategoryTrigger[0]))
							.With("trigger", Integer.parseInt(aCategoryTrigger[1]))
					);
				}
			}
			catch (Exception e)
			{
				GSLogger.d("GSNotifications [main]: SendStatsNotificationPushed: exception during parsing: " +
							e.getMessage());
			}
		}
	}

	/**
	 * Unlike the other stats helpers it is static, so the scheduler can call it; it uses the
	 * shared mServices directly.
	 */
	static void sendFlushedStats(int aCategory)
	{
        GSLogger.d("GSNotifications [main]: SendStatsNotificationFlushed, category: " + aCategory);
        mServices.RecordInnerEvent(new AdsEvent("notification_flushed")
                .With("category", aCategory)
        );
    }

    private void sendOpenedStats(String aPlatform, int aCategory, int aTrigger)
    {
        GSLogger.d("GSNotifications [main]: SendStatsNotificationOpened, provider: " + aPlatform
                + ", category: " + aCategory
                + ", trigger: " + aTrigger);
        mServices.RecordInnerEvent(new AdsEvent("notification_opened")
                .With("provider", aPlatform)
                .With("category", aCategory)
                .With("trigger", aTrigger)
        );
    }

    /**
     * Short-circuits in order: class, then small icon, then large icon; each step reloads the
     * helper class by reflection.
     */
    private static boolean isGameInterfaceSettled(Context context)
	{
		return getMainActivityClass() != null
				&& getMainActivityNotificationIcon() != 0
				&& getLargeIcon(context) != null;
	}

	/**
	 * For example, "local" gives the preference key "event_push.local".
	 */
	private static String eventKey(String aPlatform)
	{
		return "event_push." + aPlatform;
	}

	/**
	 * Checks only that the extra is present; its value (1) is never read.
	 */
	static boolean isMarkedIntent(final Intent intent)
	{
		return intent.hasExtra("giNotificationMark");
	}

	/**
	 * apply() queues the write asynchronously; a null mContext makes this silently do nothing.
	 */
	static void saveData(String key, String value)
	{
		if(mContext == null)
		{
			GSLogger.d("GSNotifications [main]: LoadData: cannot save of an empty mContext: " + key + " = " + value);
			return;
		}
		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences("giNotifications", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString(key, value);
			prefEditor.apply();
			GSLogger.d("GSNotifications [main]: SaveData: success: " +key + " = " + value);
		}
		catch(Exception e)
		{
			GSLogger.e("GSNotifications [main]: SaveData: exception: " + e.getMessage());
		}
	}

	/**
	 * Read-append-write on one preference string; for example, category 4 with trigger -1 turns
	 * "2:-1," into "2:-1,4:-1,".
	 */
	private static void appendPushEvent(final Context context, final String aPlatform,
			final int aCategory, final int aTrigger)
	{
		try
		{
			SharedPreferences prefs = context.getSharedPreferences("giNotifications", Context.MODE_PRIVATE);
			final String aKey = eventKey(aPlatform);
			String event = prefs.getString(aKey, "");

			event += Integer.toString(aCategory);
			event += ":";
			event += Integer.toString(aTrigger);
			event += ",";
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString(aKey, event);
			prefEditor.apply();
			GSLogger.d("GSNotifications [main]: SetPushNotificationEvent: success: " +aKey + " = " + event);
		}
		catch(Exception e)
		{
			GSLogger.d("GSNotifications [main]: SetPushNotificationEvent: exception: " + e.getMessage());
		}
	}

	private static String loadPushEvents(String aPlatform)
	{
		return loadString(eventKey(aPlatform));
	}

	/**
	 * Returns the same intent it was given, with the extra added, so it can be used inline when
	 * building a PendingIntent.
	 */
	static Intent markIntentAsGINotification(Intent result)
	{
		GSLogger.d("GSNotifications [main]: MarkIntentAsGINotification: intent: " + result);

		if(result != null)
		{
			result.putExtra("giNotificationMark", 1);
            GSLogger.d("GSNotifications [main]: MarkIntentAsGINotification: intent as string: " + result.toString());
            GSLogger.d("GSNotifications [main]: MarkIntentAsGINotification: extras: "
                    + ((result.getExtras() != null ? result.getExtras().toString() : "null")));
		}
		return result;
	}

	static String loadString(final String key)
	{
		return loadData(key, "");
	}

	/**
	 * Package-visible entry that clears only the "local" list.
	 */
	static void clearEvents()
	{
		clearEvents("local");

	}

	/**
	 * Stores "" instead of removing the key, which loadPushEvents returns as an empty list that
	 * OnResume skips.
	 */
	private static void clearEvents(String aPlatform)
	{
		saveData(eventKey(aPlatform), "");
	}

	/**
	 * The helper method takes a Context; a null Bitmap result throws in the toString log and is
	 * turned into a null return.
	 */
	static Bitmap getLargeIcon(Context context)
	{
		Class<?> helperClass = getHelperClass();

		if (helperClass != null)
		{
			try
			{
				Method mainActivityClassGetterMethod = helperClass.getMethod("GetMainActivityNotificationIconLarge", Context.class);
				Bitmap icon = (Bitmap)mainActivityClassGetterMethod.invoke(null, context);
				GSLogger.d("GSNotifications [main]: GetMainActivityNotificationIconLarge: got: " + icon.toString());

				return icon;
			} catch (Exception e)
			{
				GSLogger.e("GSNotifications [main]: GetMainActivityNotificationIconLarge: can't call GetMainActivityNotificationIcon: "
						+ e.getMessage());
			}
		} else
		{
			GSLogger.e("GSNotifications [main]: GetMainActivityNotificationIconLarge: can't get main activity");
		}
		return null;
	}

	/**
	 * When there is no context it returns "" rather than default_value.
	 */
	static String loadData(String key, String default_value)
	{
		String result;

		if(mContext == null)
		{
			GSLogger.d("GSNotifications [main]: LoadData: cannot load of an empty mContext: " + key);
			return "";
		}
		try
		{
			SharedPreferences prefs = mContext.getSharedPreferences("giNotifications", Context.MODE_PRIVATE);
			result = prefs.getString(key, default_value);
			GSLogger.d("GSNotifications [main]: LoadData: success: " +key + " = " + result);
		}
		catch(Exception e)
		{
			GSLogger.e("GSNotifications [main]: LoadData: exception: " + e.getMessage());
			result = "";
		}
		return result;
	}

	/**
	 * The cast to long happens before multiplying, so for example 3,000,000 seconds gives
	 * 3,000,000,000 ms instead of overflowing an int.
	 */
	private String fireDate(int secondsFromNow)
	{
		return new Date(System.currentTimeMillis() + 1000 * (long)secondsFromNow).toString();
	}
}
