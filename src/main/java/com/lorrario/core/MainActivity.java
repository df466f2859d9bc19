/*
 * Base activity for the SDL game. It passes lifecycle events on to registered ActivityListeners,
 * keeps a NetworkObserver for the activity's lifetime and records a URI taken from launch or new
 * intents. Most static helpers reach the running instance through getInstance and return null, -1
 * or LAYOUT_UNKNOWN when there is none. The screen layout comes from a saved preference if one was
 * forced, otherwise from the physical diagonal in inches. Forcing a new layout saves it, schedules
 * the activity to start again and exits the process. Subclasses supply the game-services and
 * billing objects.
 */
package com.lorrario.core;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import net.openudid.android.OpenUDID;

import org.libsdl.app.SDLActivity;

public abstract class MainActivity extends SDLActivity {
	public static final int LAYOUT_UNKNOWN = 0;
	public static final int LAYOUT_PORTRAIT = 1;
	public static final int LAYOUT_LANDSCAPE = 2;
	/**
	 * Diagonal in inches at or above which the landscape layout is chosen.
	 */
	public static final double LANDSCAPE_DIAGONAL_THRESHOLD = 6.7;

	public final static MainActivity getInstance() {
		return (MainActivity) SDLActivity.mSingleton;
	}

	private final static String TAG = "core.MainActivity";
	private final static String REQUEST_URL_KEY = "extra_launch_uri";

	/**
	 * Static, so listeners are kept across activity instances. Every callback except onCreate
	 * loops over a copy, so a listener may add or remove listeners while it is being called.
	 */
	private static final List<ActivityListener> activityListeners = new ArrayList<ActivityListener>();

	private NetworkObserver networkObserver = null;

	private String lastIntentUri = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, so it already exists when SDL's own setup runs. onDestroy
		// unregisters it and drops it.
		networkObserver = new NetworkObserver(this);

		super.onCreate(savedInstanceState);

		Log.v(TAG, "Create activity");

		setIntentUri(this.getIntent());

		setupOpenUDID();

		// A throwing listener is logged instead of failing creation, but the listeners after it
		// are skipped. onResume does the same, while the other callbacks let the exception
		// propagate.
		try {
			for (ActivityListener listener : activityListeners) {
				listener.onCreate();
			}
		} catch (Throwable t) {
			Log.e(TAG, "listener.onCreate()", t);
		}
		enterImmersiveMode();
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
				new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Re-enters immersive mode whenever the fullscreen flag is cleared, that
						// is, when the system bars come back.
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							enterImmersiveMode();
						}
					}
				});
		Log.v(TAG, "Create activity end");
	}

	public static void enterImmersiveMode() {
		// Runs on API 19 and up, and only once SDL's layout view exists. The same value is applied
		// again on every focus change and whenever the bars return.
		if (Build.VERSION.SDK_INT >= 19 && mLayout != null) {
			mLayout.setSystemUiVisibility(5894);
		}
	}

	private void setupOpenUDID() {
		// for OpenUDID
		try {
			OpenUDID.syncContext(this);
		} catch (final Throwable t) {
			Log.wtf(TAG, "OpenUDID Failure", t);
		}
	}

	public static void addActivityListener(ActivityListener activityListener) {
		activityListeners.add(activityListener);
	}

	public static void removeActivityListener(ActivityListener activityListener) {
		activityListeners.remove(activityListener);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "MainActivity on resume");
		super.onResume();

		try {
			for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
				listener.onResume();
			}
		} catch (Throwable t) {
			Log.e(TAG, "listener.onResume()", t);
		}
		Log.i(TAG, "MainActivity on resume end");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "onWindowFocusChanged");
		super.onWindowFocusChanged(hasFocus);
		enterImmersiveMode();

	}

	@Override
	protected void onPause() {
		Log.i(TAG, "MainActivity on pause");
		super.onPause();

		for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
			listener.onPause();
		}
		Log.i(TAG, "MainActivity on pause end");
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " "
				+ data);
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "activity listeners");
		for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
			Log.d(TAG, "\t" + listener);
			listener.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "\t\tDONE");
		}
		Log.d(TAG, "activity listeners end");
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "MainActivity.onDestroy");

		for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
			listener.onDestroy();
		}

		networkObserver.destroy();
		networkObserver = null;

		super.onDestroy();
		Log.d(TAG, "MainActivity.onDestroy finished");
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "MainActivity.onStart");
		super.onStart();

		for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
			listener.onStart();
		}
		Log.d(TAG, "MainActivity.onStart end");
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "MainActivity.onStop");
		super.onStop();

		for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
			listener.onStop();
		}
		Log.d(TAG, "MainActivity.onStop end");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "MainActivity.onNewIntent");
		super.onNewIntent(intent);
		setIntentUri(intent);

		for (ActivityListener listener : new ArrayList<ActivityListener>(activityListeners)) {
			listener.onNewIntent(intent);
		}
		Log.d(TAG, "MainActivity.onNewIntent end");
	}

	private void setIntentUri(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			lastIntentUri = null;
		} else {
			Set<String> keys = bundle.keySet();
			Log.d(TAG, "onNewIntent extra size " + keys.size());
			for (String key : keys) {
				Log.d(TAG, key + ": " + bundle.get(key));
			}
			lastIntentUri = bundle.getString(REQUEST_URL_KEY);
			boolean request = bundle.getBoolean("request", false);
			if (lastIntentUri == null && request) {
				String key = bundle.getString("key");
				lastIntentUri = java.lang.String.format("vk://request%s",
						key == null ? "" : "?key=" + key);
			}
		}
		Log.d(TAG, "onNewIntent " + lastIntentUri + " " + intent);
	}

	/**
	 * Null both when no activity exists and when the last intent carried no URI.
	 */
	public static String getLastIntentUri() {
		if (getInstance() == null) {
			return null;
		}
		return getInstance().lastIntentUri;
	}

	public abstract Service createGS(GameServices context);

	public abstract BillingHelper createBilling(String[] skuKeys);

	public NetworkObserver getNetworkObserver() {
		return networkObserver;
	}

	/**
	 * This method is used to reading a metadata value
	 *
	 * @param key The key of value
	 * @return Value
	 */
	public final String getMetaValue(String key) {
		Bundle metaData = null;
		try {
			ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			metaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "", e);
		}
		if (null == metaData) {
			Log.e(TAG, "Can't get metadata for package " + getPackageName());
			return null;
		}

		// Any type of metadata value comes back as its string form, so numbers and booleans are
		// returned as text. The result is null when the key is absent.
		final Object value = metaData.get(key);
		return (null != value) ? value.toString() : null;
	}

	public static String getAID() {
		if (MainActivity.getInstance() == null) {
			return null;
		}

		// Any exception from the lookup returns null, as does a null or empty id. Limited ad
		// tracking is only logged, and the id is still returned.
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getInstance()
					.getApplicationContext());
			Log.d("Ads", "AID: " + info);
			if (info.isLimitAdTrackingEnabled()) {
				Log.w("Ads", "LimitAdTrackingEnabled");
			}
			String retVal = info.getId();
			if (retVal == null || retVal.isEmpty()) {
				Log.d("Ads", "return " + null);
				return null;
			}
			Log.d("Ads", "return " + retVal);
			return retVal;

		} catch (Exception e) {
			Log.e("Ads", "Can't get aid", e);
			return null;
		}
	}

	/**
	 * A layout saved by setForcedDisplayLayout wins. Otherwise a diagonal under 6.7 inches means
	 * portrait and anything larger means landscape, while a missing instance gives LAYOUT_UNKNOWN.
	 */
	public static int getScreenLayout() {
		int forcedLayout = getForcedDisplayLayout();
		if (forcedLayout != LAYOUT_UNKNOWN) {
			Log.v("LAYOUT", "Returning of forced layout " + forcedLayout);
			return forcedLayout;
		}
		Log.v("LAYOUT", "Calc layout");
		double diag = getDisplayDiagonal();
		if (diag < 0) {
			return LAYOUT_UNKNOWN;
		}

		if (diag < LANDSCAPE_DIAGONAL_THRESHOLD) {
			return LAYOUT_PORTRAIT;
		} else {
			return LAYOUT_LANDSCAPE;
		}
	}

	private static int getForcedDisplayLayout() {
		if (MainActivity.getInstance() == null) {
			return LAYOUT_UNKNOWN;
		}
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences(
				"deviceLayout", Context.MODE_PRIVATE);
		return pref.getInt("layout", LAYOUT_UNKNOWN);
	}

	public static void setForcedDisplayLayout(int layout) {
		if (MainActivity.getInstance() == null) {
			return;
		}
		// Only the two concrete layouts are stored. An unchanged value returns early, so no
		// restart happens.
		if (layout != LAYOUT_PORTRAIT && layout != LAYOUT_LANDSCAPE) {
			return;
		}
		SharedPreferences pref = MainActivity.getInstance().getSharedPreferences(
				"deviceLayout", Context.MODE_PRIVATE);
		if (pref.getInt("layout", LAYOUT_UNKNOWN) == layout) {
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("layout", layout);
		editor.apply();
		// The restart must run on the UI thread, while the calling thread stays on hold below.
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "Restarting app on the main thread");
				MainActivity.getInstance().restartApp();
			}
		});
		// Block the calling thread until the process is restarted
		try {
			Object lock = new Object();
			synchronized (lock) {
				lock.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public static double getDisplayDiagonal() {
		if (MainActivity.getInstance() == null) {
			return -1.0f;
		}
		DisplayMetrics dm = new DisplayMetrics();

		MainActivity.getInstance().getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		int width = dm.widthPixels;
		int height = dm.heightPixels;

		// Pixels divided by dpi gives inches: 1080x1920 at 480 dpi gives 2.25 and 4.0, so the
		// diagonal is sqrt(21.0625), about 4.59, which means portrait.
		double diag = Math.sqrt(Math.pow(width / (double) dm.densityDpi, 2)
				+ Math.pow(height / (double) dm.densityDpi, 2));
		Log.d("LAYOUT", "Calculated diagonal " + diag);
		return diag;

	}

	private void restartApp() {
		Log.d(TAG, "Restarting app");
		Intent its = new Intent(getApplicationContext(), this.getClass());
		AlarmManager mgr = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		Log.d(TAG, "Setting alarm...");

		// Start-ups are scheduled at 200, 400, 600, 800 and 1000 ms with ids 123456 to 123460,
		// then once more at 2000 ms with id 123461. Distinct ids keep FLAG_CANCEL_CURRENT from
		// replacing the earlier alarms.
		int intervalMs = 200;
		int maxDelay = 1000;
		int delay = intervalMs;
		int id = 123456;
		while (delay <= maxDelay) {
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
					id++, its, PendingIntent.FLAG_CANCEL_CURRENT);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pi);
			delay += intervalMs;
		}
		{
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),
					id++, its, PendingIntent.FLAG_CANCEL_CURRENT);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * maxDelay, pi);
		}
		Log.d(TAG, "Setting alarm... done");
		// Ends the process right after scheduling, leaving the alarms to start this activity class
		// again.
		System.exit(0);
	}

	public static void showAlert(String message) {
		final MainActivity activity = MainActivity.getInstance();
		// Blocks the caller until OK is pressed: the dialog is shown on the UI thread and its
		// button releases this latch. Callers must be off the UI thread, since otherwise the await
		// would hold the thread that shows the dialog and handles the click.
		final CountDownLatch lock = new CountDownLatch(1);
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setMessage(message).setNeutralButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								lock.countDown();
							}
						});
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		try {
			lock.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
