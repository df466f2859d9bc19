/*
 * Every event goes through Record, which queues it in a shared list and then calls Flush. Flush
 * sends the whole queue in order and empties it, but only once GIServicesHelper.mServices exists.
 * Events reported before the SDK starts therefore wait and are sent with the next Record or
 * lifecycle callback. Loading timings are measured from the moment stored by OnLoadingStart, and
 * the network name set by SetCurrentSocnet is attached to the authorization event.
 */
package com.elravo.cloudraiders;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jalnolix.gsservices.stats.AdsEvent;

import java.util.ArrayList;
import java.util.List;

// Marketing events of the game (screens, loading, tutorial, logins, level ups, posts) sent to the
// services SDK stats as custom events; events that come before the SDK is started wait for it
class ReferralHelper
{
	/**
	 * Stays empty until the Firebase token request in OnCreate succeeds, and is left unchanged
	 * when that request fails.
	 */
	public static String mCurrentPushToken = "";

	private static String mCurrentSocnet = "";
	/**
	 * Epoch milliseconds of the last OnLoadingStart; while it is still 0, the loading durations
	 * come out as the full current time.
	 */
	private static long mLoadingStart = 0;
	/**
	 * Also the lock object: adding, sending and clearing all happen under it, so no event is sent
	 * twice or lost between the send and the clear.
	 */
	private static final List<AdsEvent> mPendingEvents = new ArrayList<AdsEvent>();

	private static void Record(AdsEvent event)
	{
		synchronized (mPendingEvents)
		{
			mPendingEvents.add(event);
		}
		// Flushing right away sends this event together with any older queued ones when the SDK is
		// already up.
		Flush();
	}

	private static void Flush()
	{
		synchronized (mPendingEvents)
		{
			// Without the SDK the queue is kept untouched for a later call.
			if (GIServicesHelper.mServices == null)
			{
				return;
			}
			for (AdsEvent pending : mPendingEvents)
			{
				GIServicesHelper.mServices.RecordCustomEvent(pending);
			}
			mPendingEvents.clear();
		}
	}

	public static boolean OnBackPressed()
	{
		// nothing of its own is on screen to close
		return false;
	}

	// The lifecycle sends on what waited for the SDK; at the start the device's push token goes to jni_getPushID and Helpshift
	public static void OnCreate(SDLActivity activity)
	{
		// Sends whatever waited if the SDK was started before the activity was created.
		Flush();
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
		{
			@Override
			public void onComplete(Task<String> task)
			{
				if (!task.isSuccessful())
				{
					IntLog.d("REF", "Failed to get the push token");
					return;
				}
				mCurrentPushToken = task.getResult();
				HelpShift.PushRegID(mCurrentPushToken);
			}
		});
	}

	public static void OnStart(SDLActivity activity)
	{
		Flush();
	}

	public static void OnResume(SDLActivity activity)
	{
		Flush();
	}

	public static void OnStop(SDLActivity activity)
	{
		Flush();
	}

	public static void OnDestroy(SDLActivity activity)
	{
		Flush();
	}

	public static void ReportScreen(String screen)
	{
		IntLog.d("REF", "ReportScreen: " + screen);
		Record(new AdsEvent("screen").With("name", screen));
	}

	public static void OnLoadingStart()
	{
		mLoadingStart = System.currentTimeMillis();
		Record(new AdsEvent("loading_start"));
	}

	public static void OnLoadingComplete()
	{
		// Example: OnLoadingStart at 1000 ms and completion at 4500 ms give a time_ms of 3500.0,
		// sent as a double.
		Record(new AdsEvent("loading_complete").With("time_ms", (double) (System.currentTimeMillis() - mLoadingStart)));
	}

	public static void ReportLoadingTime(int type)
	{
		// Uses the same duration as loading_complete, tagged with the caller's type; the start is
		// not reset, so several types can be timed from one start.
		Record(new AdsEvent("loading_time").With("type", type).With("time_ms", (double) (System.currentTimeMillis() - mLoadingStart)));
	}

	public static void OnTutorialComplete()
	{
		Record(new AdsEvent("tutorial_complete"));
	}

	public static void SetCurrentSocnet(String socnet)
	{
		mCurrentSocnet = socnet;
	}

	public static void OnGameAuthorized()
	{
		Record(new AdsEvent("game_authorized").With("socnet", mCurrentSocnet));
	}

	public static void OnLoginFacebook()
	{
		Record(new AdsEvent("login").With("socnet", "facebook"));
	}

	public static void UserGUIDUpdated(String guid)
	{
		IntLog.d("REF", "UserGUIDUpdated: " + guid);
		Record(new AdsEvent("user_guid").With("guid", guid));
	}

	public static void OnLevelUpEvent(int level)
	{
		Record(new AdsEvent("level_up").With("level", level));
	}

	public static void OnSocnetPosted(int social, int cbHash)
	{
		Record(new AdsEvent("socnet_posted").With("socnet", social).With("hash", cbHash));
	}
}
