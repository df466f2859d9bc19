/*
 * Hosts a native game engine inside one Android activity and bridges the Java side to it. onStart
 * loads the native libraries and starts the game thread; onPause, onResume, onStart and onStop
 * pause or resume that thread through SDLMain.mcPauseEvent; onDestroy asks native code to quit,
 * waits for the thread and ends the process. Other threads ask for UI work through sendCommand,
 * which queues a Message that commandHandler turns into a dialog, web page or text input. State is
 * shared through statics, mainly mSingleton, which onCreate must set before any static helper
 * runs. Native code also calls the static GL and audio methods at the end.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.CallbackManagerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers here dereference mSingleton, so exactly one live instance is assumed, and none of
 * them may run before the first onCreate.
 */
public class SDLActivity extends Activity {

	/**
	 * Assigned early in onCreate; static entry points such as faqRequest, blogRequest and
	 * RestartGame reach the activity only through this reference.
	 */
	public static SDLActivity mSingleton;

	/**
	 * Reset at the start of onCreate, then marked after each startup step in onCreate, onResume
	 * and onStart.
	 */
	public static LoadTiming loadTiming = new LoadTiming();

	/**
	 * When true, onPause does not pause the native thread. It sets pausedInKnoxMode instead, and
	 * onStop then does the pause.
	 */
	public static boolean isInKnoxMode = false;
	public static boolean pausedInKnoxMode = false;
	public static boolean isXHighDPI = false;

	/**
	 * Created by audioInit and audioStartThread, and set back to null by audioQuit so a later
	 * audioInit can build them again.
	 */
	private static Thread mAudioThread;
	private static AudioTrack mAudioTrack;
	/**
	 * PCM array handed back to native code by audioInit. It is short[] for 16-bit output and
	 * byte[] for 8-bit, with length frames times channels.
	 */
	private static Object buf;
	/**
	 * Target of the GL bridge methods. onResume also checks it for null to decide between
	 * mcSetFlags and mcRenderRestore.
	 */
	public static SDLSurface mSurface;
	public static AssetManager manager;

	// Library loading status
	public static boolean mIsLibraryLoaded = false;

	// Commands
	static int COMMAND_CHANGE_TITLE = 1;

	/**
	 * Command codes travel in Message.arg1 and are matched by value in
	 * commandHandler.handleMessage.
	 */
	static int COMMAND_BLOG_REQUEST = 4;
	static int COMMAND_FACEBOOK_PICTURE = 5;
	static int COMMAND_FAQ_REQUEST = 11;
	static int COMMAND_TEXT_INPUT_REQUEST = 17;

	/**
	 * Codes 21 to 24 cover the blocking connection and error dialogs and the terms page.
	 */
	static int COMMAND_CONNECTION_PROBLEM = 21;
	static int COMMAND_SHOW_TOSPP = 22;
	static int COMMAND_CONNECTION_PROBLEM_RESTART = 23;
	static int COMMAND_ERROR_RESTART = 24;

	/**
	 * The payload for this code is "url|title|message|button"; see the matching handler branch.
	 */
	static int COMMAND_UPDATE_WIN = 25;

	/**
	 * While the intro video is still running, onPause pauses its player and onResume starts it
	 * again.
	 */
	public static ShowVideoSplash videoSplash;

	// Payments processing ON/OFF
	public static boolean processPayments = true;

	public FBInterface mFB;

	/**
	 * Holds a deep link or notification intent that arrived before native init finished. Each new
	 * arrival clears it first, so only the latest one is kept.
	 */
	public static String delayedIntent = null;

	// Blog
	private static int blogX = 0, blogY = 0, blogW = 0, blogH = 0, mBlogNum = 0;
	/**
	 * Set only by blogRequest. When non-empty it replaces the default blog URL built in the
	 * COMMAND_BLOG_REQUEST branch.
	 */
	private static String mBlogURL;
	private static Bitmap facebookBitmap;

	/**
	 * Opened in a BlogDialog by the COMMAND_SHOW_TOSPP branch.
	 */
	public static String mToSPPUrl = "";

	public static int mPhotoWidth = 0;
	public static int mPhotoHeight = 0;

	/**
	 * Registered with ResponseHandler in onCreate and again in every onStart, and unregistered in
	 * onStop.
	 */
	private MyCountryPurchaseObserver mPurchaseObserver;

	/**
	 * Created in onCreate before mPurchaseObserver, which is constructed with it.
	 */
	private Handler mHandler;
	/**
	 * The runnable's running flag controls its loop. onStop clears the flag, joins the thread and
	 * nulls it, and onStart restarts the thread when it finds it null.
	 */
	public ItemStateObserver mItemObserver;
	private Thread mItemObserverThread;
	/**
	 * Obtained in onCreate and closed in onDestroy.
	 */
	public PurchaseDatabase mPurchaseDatabase;


	public AudioManager audio;
	/**
	 * Data URI from the previous onNewIntent call, kept so the same URI is not handled twice.
	 */
	private Uri currentUri = null;

	// pointer to SDL thread
	public Thread mSDLThread;

	// Streaming helper
	public StreamingHelper streamingHelper = null;
		
	// Streaming helper for Facebook games
  public FacebookStreamingHelper facebookStreamingHelper = null;

	// Progressbar
	private ProgressBar spinner = null;
	/**
	 * Built once by createProgressBar, then attached and detached by showProgressBar and
	 * hideProgressBar.
	 */
	private RelativeLayout spinnerlayout = null;
	
	// Pending intent for emergency restart
	protected PendingIntent restartIntent = null; 
	
	public SharedPreferences prefTwitter;

	public AuthorizationWebView mCurrentAuthWebView;

	/**
	 * Set by startTest and notified by endedTest.
	 */
	public TestsListener mListener = null;

	// Handler for the messages
	Handler commandHandler = new Handler() {
		// Handler() binds to the looper of the thread that constructs the activity, so these
		// dialogs are built on that thread even when sendCommand was called from the game thread.
		// Each branch keys on msg.arg1, and codes with no branch are ignored.
		public void handleMessage(Message msg) {
			// The dialog cannot be cancelled or touched away, so the only way out is the button,
			// which calls SDLMain.onConnectionRetry.
			if (msg.arg1 == COMMAND_CONNECTION_PROBLEM) {
				final AlertDialog dialog = new AlertDialog.Builder(mSingleton).create();
				dialog.setTitle("Connection problem");
				dialog.setMessage("Unable to connect with the server. Please check your settings and try again");
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SDLMain.onConnectionRetry();
					}
				});
				dialog.setIcon(R.drawable.icon);
				dialog.show();
			} else if (msg.arg1 == COMMAND_CONNECTION_PROBLEM_RESTART) {
				final AlertDialog dialog = new AlertDialog.Builder(mSingleton).create();
				dialog.setTitle("Connection problem");
				dialog.setMessage("Unable to connect with the server. Please check your settings and try again");
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try again", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SDLMain.onConnectionRestart();
					}
				});
				dialog.setIcon(R.drawable.icon);
				dialog.show();
			} else if (msg.arg1 == COMMAND_ERROR_RESTART) {
				// msg.obj must hold "title|message|button" with at least three fields. For
				// example, "Error|Session lost|Restart" gives the title "Error" and the button
				// "Restart".
				String dlgData = msg.obj.toString();
				IntLog.d("MC_dev", "COMMAND_ERROR_RESTART: " + dlgData);

				// split takes a regular expression, and a bare "|" means alternation there, so
				// Pattern.quote is needed to split on the literal bar.
				String params[] = dlgData.split(Pattern.quote("|"));

				final AlertDialog dialog = new AlertDialog.Builder(mSingleton).create();
				dialog.setTitle(params[0]);
				dialog.setMessage(params[1]);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, params[2], new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						SDLMain.onErrorRestart();
					}
				});
				dialog.setIcon(R.drawable.icon);
				dialog.show();
			} else if (msg.arg1 == COMMAND_UPDATE_WIN) {
				IntLog.d("MC_dev", "COMMAND_UPDATE_WIN");

				String dlgData = msg.obj.toString();

				// The fields are url, title, message and button label, at indexes 0 to 3.
				String params[] = dlgData.split(Pattern.quote("|"));

				final String url = params[0];
				final AlertDialog dialog = new AlertDialog.Builder(mSingleton).setTitle(params[1]).setMessage(params[2])
						.setPositiveButton(params[3], null).setCancelable(false).create();

				// getButton returns the button only once the dialog is shown, so the click
				// listener is installed in onShow. Replacing the button's own listener skips the
				// dialog's dismiss-on-click, so the dialog stays up after opening the URL.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialogInterface) {

						Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {

								Intent intent2 = new Intent(Intent.ACTION_VIEW);
								intent2.setData(Uri.parse(url));
								SDLActivity.this.startActivity(intent2);
							}
						});
					}
				});

				dialog.setIcon(R.drawable.icon);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			} else if (msg.arg1 == COMMAND_BLOG_REQUEST) {
				// The default URL carries the device's ANDROID_ID. A non-empty mBlogURL overrides
				// it, and blogRequest always sets mBlogURL before posting this command.
				String url = "";
				String my_android_id = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
				url = "https://blog.example/blog.php?sid=" + my_android_id;
				if (mBlogURL.length() > 0)
					url = mBlogURL;

				// Blog numbers 2 and 100 or above fall back to the window size when the requested
				// width or height is zero. For example, blogRequest(0,0,0,0,2,"") on a 1080x1920
				// window opens a 1080x1920 dialog. Because blogW and blogH are static, the
				// fallback size is written back into them.
				if ((mBlogNum == 2) || (mBlogNum >= 100)) {
					// Custom size blog, request the dialog to cover the views
					// area
					WindowManager wm = (WindowManager) mSingleton.getSystemService(Context.WINDOW_SERVICE);
					DisplayMetrics metrics = new DisplayMetrics();
					wm.getDefaultDisplay().getMetrics(metrics);
					metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);

					int width = mSingleton.getWindowManager().getDefaultDisplay().getWidth();
					int height = mSingleton.getWindowManager().getDefaultDisplay().getHeight();

					if ((blogW == 0) || (blogH == 0)) {
						blogW = width;
						blogH = height;
					}

					IntLog.d("MC_dev", "BLOG width = " + width + ", height = " + height + ", scale = " + 1.0f);
					BlogDialog blf = new BlogDialog(SDLActivity.mSingleton, url, blogW, blogH, mBlogNum, 1.0f);
					blf.show();
				} else {
					BlogDialog blf = new BlogDialog(SDLActivity.mSingleton, url, blogW, blogH, mBlogNum, 1.0f);
					blf.show();
				}
			} else if (msg.arg1 == COMMAND_FAQ_REQUEST) {
				String url = "";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// getPackageInfo throws when the Facebook app is not installed. Control then
				// reaches the catch block, which opens the "comm_url" preference instead, or does
				// nothing if that is empty. A failing startActivity also lands there.
				try {
					IntLog.d("SOCNETS", "Trying katana");
					SDLActivity.mSingleton.getPackageManager().getPackageInfo("com.facebook.katana", 0 );
			 		String uri = "fb://page/000000000000000";
			 		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			 		startActivity(intent);
				} catch( Exception e) {
					IntLog.d("SOCNETS", "Exception");
					intent = new Intent(Intent.ACTION_VIEW);
					SharedPreferences prefs = mSingleton.getPreferences(Context.MODE_PRIVATE);
					url = prefs.getString("comm_url", "");
					if (url.length() > 0) {
						intent.setData(Uri.parse(url));

						startActivity(intent);
					}
				}
			} else if (msg.arg1 == COMMAND_TEXT_INPUT_REQUEST) {
				// msg.obj is cast to String and becomes the dialog's initial text.
				final TextInputDialog tid = new TextInputDialog(SDLActivity.this, SDLActivity.mSingleton);
				tid.text = (String) msg.obj;
				tid.show();
			} else if (msg.arg1 == COMMAND_SHOW_TOSPP) {
				// The terms dialog uses size 0x0 and blog number 0.
				new BlogDialog(SDLActivity.mSingleton, mToSPPUrl, 0, 0, 0, 1.0f).show();
			}

		}
	};

	@Override
	public void onBackPressed() {

		// Back is ignored while the intro video plays. After that, ReferralHelper may consume it;
		// otherwise a synthetic key down and key up go to native code, but only once
		// SDLMain.mainInit is set.
		if (!SDLMain.mVideoEnded) {
			return;
		}
		
		if (ReferralHelper.OnBackPressed()) {
			return;
		}

		if (SDLMain.mainInit) {
			onNativeKeyDown(KeyEvent.KEYCODE_BACK);
			onNativeKeyUp(KeyEvent.KEYCODE_BACK);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Consumes the back key-down while the video is playing; every other key goes to default
	    // handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)&&(!SDLMain.mVideoEnded)) {
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void startTest(final TestsListener listener, final int testMode) {
		// The listener is stored before the test starts so that endedTest can reach it.
		mListener = listener;
		SDLMain.startTest(testMode);
	}

	public void endedTest(int testMode, final int isSuccess) {
		// The result is reported with 0 as the first argument. Without a listener the call does
		// nothing.
		if (mListener != null) {
			mListener.TestFinished(0, testMode, isSuccess);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.d("MCTest", "*** onCreate");
		IntLog.d("MC_dev", "onCreate(): " + savedInstanceState);
		super.onCreate(savedInstanceState);

		loadTiming.reset();

		IntLog.d("MC_dev", "mSingleton = " + ((mSingleton != null) ? "not null" : "null"));
		// Must come before the helpers below, several of which read mSingleton, for example the
		// tablet log line.
		mSingleton = this;

		InnoLicenseChecker.OnCreate();
		loadTiming.mark("InnoLicenseChecker");


		// The observer below is constructed with this handler, so the handler has to exist first.
		mHandler = new Handler();
		loadTiming.mark("Handler");

		mPurchaseObserver = new MyCountryPurchaseObserver(mHandler);

		TwitFabric.Init(this);
		loadTiming.mark("TwitFabric");

		SDLMain.crashlyticsLogInfo("SDLActivity: OnCreate");

		mFB = new FBInterface();
		loadTiming.mark("FBInterface");

		ReferralHelper.OnCreate(this);
		loadTiming.mark("ReferralHelper");

		// The default is 1, so a launch where "first_loading" has never been stored reports the
		// first-load screen.
		if (SDLMain.GetSetting_Int("first_loading", "", 1) == 1) {
			ReferralHelper.ReportScreen("GameStart_FirstLoad");
		} else {
			ReferralHelper.ReportScreen("GameStart");
		}
		loadTiming.mark("GameStart report");

		// Routes the launch intent through the same code as later intents, so a notification or
		// deep link that started the activity is handled too.
		onNewIntent(getIntent());
		loadTiming.mark("onNewIntent");

		if (mFB != null) {
			mFB.OnCreate(savedInstanceState, null);
		}
		loadTiming.mark("FBInterface::OnCreate");
		HelpShift.Init(getApplication());

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Allows network calls on this thread without a StrictMode penalty.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
		}
		loadTiming.mark("StrictMode");

		ResponseHandler.register(mPurchaseObserver);
		loadTiming.mark("ResponseHandler");

		// Window features have to be requested before any content view is added.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		loadTiming.mark("requestFeature::Progress");

		getWindowManager().getDefaultDisplay().getWidth();
		getWindowManager().getDefaultDisplay().getHeight();

		// log whether this is a tablet
		IntLog.d("SDL", "is tablet1 = " + mSingleton.getResources().getBoolean(R.bool.isTablet));

		// Phones and tablets are locked to portrait; a television UI mode gets landscape.
		if (!isAndroidTV()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		loadTiming.mark("Requested orientation");

		manager = getApplication().getResources().getAssets();
		mPurchaseDatabase = PurchaseDatabase.GetInstance(this);
		loadTiming.mark("PurchaseDatabase loaded");

		// The item observer thread starts here; onStop stops it and onStart restarts it.
		mItemObserver = new ItemStateObserver();
		mItemObserverThread = new Thread(mItemObserver);
		mItemObserverThread.start();
		loadTiming.mark("ItemStateObserver started");

		prefTwitter = getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create pending intent for emergency restart
	    restartIntent = PendingIntent.getActivity(getBaseContext(), 
	        0, new Intent(getIntent()), 
	        PendingIntent.FLAG_MUTABLE);
		// The restart intent created above replays a copy of the launch intent. RestartGame gives
		// it to AlarmManager just before the process exits.
		loadTiming.mark("restartIntent");

		createMCShortcut();
		loadTiming.mark("createMCShortcut");

		PlayServiceHelper.Init(this);
		loadTiming.mark("PlayServiceHelper");

		NativeNearbyHelper.mInstance.Init(this);
		loadTiming.mark("NativeNearbyHelper");

		// Init streaming helper
		streamingHelper = new StreamingHelper(this);
		loadTiming.mark("StreamingHelper");

		facebookStreamingHelper = new FacebookStreamingHelper(this);
		loadTiming.mark("FacebookStreamingHelper");

		RandomAccessFile reader = null;
		try {
			// Reads the first line of /proc/meminfo, the total in kB, and keeps the last run of
			// digits. For example, "MemTotal: 2048000 kB" gives 2048000 / 1024 = 2000 MB, which is
			// above the 512 MB threshold, so lowmem_device is not set.
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();

			// Get the Number value from the string
			Pattern p = Pattern.compile("(\\d+)");
			Matcher m = p.matcher(load);
			String value = "";
			while (m.find()) {
				value = m.group(1);

			}
			reader.close();
			double memSize = Double.parseDouble(value);
			memSize /= 1024;
			if (memSize < 512) {
				SDLMain.SetSetting_Int("lowmem_device", "", 1);
			}

			IntLog.d("MC_dev", "MEM: " + memSize);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		loadTiming.mark("Memory check");

		Ringer.Init();
		loadTiming.mark("Ringer");

	    try
	    {
	        // From Android N, CONNECTIVITY_ACTION is delivered only to receivers registered at
	        // runtime. Registering on the application context keeps the receiver from being tied
	        // to this activity instance.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) SDLActivity.mSingleton.getApplicationContext().registerReceiver(
	            new NetworkReceiver(), 
	            new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	    }
	    catch (Exception ex)
	    {
	        IntLog.e("MC_dev", "onCreate() Failed to register NetworkReceiver");
	    }
		loadTiming.mark("NetworkReceiver");
	    
	    StatusBarNotifications.Init(SDLActivity.mSingleton);
		loadTiming.mark("StatusBarNotifications");
	    
		IntLog.d("MC_dev", "onCreate() Ended");
		loadTiming.mark("onCreate");
		
		// Builds the overlay that showProgressBar and hideProgressBar rely on.
		createProgressBar();
	}
	
	/**
	 * Builds a 125x125 pixel indeterminate spinner centred on a black layout at 0.8 alpha, but
	 * does not attach it yet.
	 */
	private void createProgressBar() 
	{
		spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		spinner.setIndeterminate(true);
		spinner.setVisibility(View.VISIBLE);
		spinner.setBackgroundColor(Color.TRANSPARENT);
		spinnerlayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(125, 125);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        spinnerlayout.addView(spinner, params);
        spinnerlayout.setBackgroundColor(Color.BLACK); // sets the layout color
        spinnerlayout.setAlpha((float) 0.8);
	}
	
	public void showProgressBar() 
	{
		// Runs on the UI thread, so it can be called from the game thread. A view can have only
		// one parent, so each call has to be matched by hideProgressBar before the next one.
		runOnUiThread(() -> 
			    mSingleton.addContentView(spinnerlayout,
			    new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)));
	}

	public void hideProgressBar() 
	{
		runOnUiThread(() ->
		{
			try 
			{
				// getParent is null when the overlay is not attached. The removal then fails and
				// the error is only logged.
				ViewGroup parent = (ViewGroup) spinnerlayout.getParent();
				parent.removeView(spinnerlayout);
			} catch (Exception e)
			{
				IntLog.e("ProgressBar", "error: cannot remove spinnerlayout view", e);
			}
		});
	}

	public void createMCShortcut() {
		// Runs at most once per install. The flag is written even if the broadcast throws, so a
		// failed attempt is never repeated.
		int shortcutInstalled = LocalSettings.GetSetting("shortcut_installed", 0);
		if (shortcutInstalled == 0) {
			try {
				Intent mcShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				mcShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name));
				// The "duplicate" extra set to false asks the launcher not to add a second copy of
				// the shortcut.
				mcShortcutIntent.putExtra("duplicate", false);
				Intent mcIntent = new Intent(getApplicationContext(), SDLActivity.class);
				mcShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", mcIntent);
				mcShortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
				sendBroadcast(mcShortcutIntent);
			} catch (Exception e) {
				// Error while creating shortcut, ignore it
			}

			LocalSettings.SetSetting("shortcut_installed", 1);
		}
	}

    public boolean isAndroidTV()
    {
        UiModeManager uiModeManager = (UiModeManager) getApplicationContext().getSystemService(UI_MODE_SERVICE);

        // A missing UiModeManager counts as not a television.
        return ((uiModeManager != null) && (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION));
    }

    public static void playerLevelInfo() {
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result goes to each helper in turn, unconditionally; which request codes to act on
        // is left to each helper.
        IntLog.v("MC_dev", "onActivityResult() requestCode " + requestCode + " resultCode " + resultCode);

        super.onActivityResult(requestCode, resultCode, data);

        // Process Google Services results
        PlayServiceHelper.OnActivityResult(requestCode, resultCode, data);

        // Process NativeNearby stuff
        NativeNearbyHelper.mInstance.OnActivityResult(requestCode, resultCode, data);
        
        // Notify Streaming helper about the activity result
        streamingHelper.onActivityResult(requestCode, resultCode, data);
        GIServicesHelper.OnActivityResult(requestCode, resultCode, data);
        MCAccountManager.getInst().onActivityResult(requestCode, resultCode, data);
        TwitFabric.OnActivityResult(requestCode, resultCode, data);

        if (mFB != null) {
        	mFB.onActivityResult(requestCode, resultCode, data);
        }

        // Check for Facebook like results
        if (FacebookSdk.isFacebookRequestCode(requestCode))
        {
        	// A Like result is forwarded only after native init. activeNativeFbLike identifies the
        	// button that started it and is cleared to 0 once reported.
        	if (requestCode == CallbackManagerImpl.RequestCodeOffset.Like.toRequestCode() && SDLMain.mainInit)
        	{
				IntLog.v("MC_dev", "onActivityResult() completed FB Like from button " + SDLMain.activeNativeFbLike);
        		SDLMain.mcNativeFbLikeClicked(SDLMain.activeNativeFbLike);
        		SDLMain.activeNativeFbLike = 0;
        	}
        }
    }

    // Called when permission dialog closes to tell if user approved/denied permissions.
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The permission outcome is forwarded to the streaming and nearby helpers before the
        // framework's own handling.
        IntLog.v("MC_dev", "onRequestPermissionsResult() requestCode " + requestCode + " permissions " + permissions + " grantResults " + grantResults);
    	// When permissions request completes, let streaming helper know.
    	streamingHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NativeNearbyHelper.mInstance.OnRequestPermissionsResult(requestCode, permissions, grantResults);
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
	public String getGUID() {
		// Returns "" when no GUID has been stored or the preferences lookup throws.
		String res = "";
		try {
			SharedPreferences prefs = mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
			res = prefs.getString("MC_guid", "");
		} catch (Exception ex) {

		}
		return res;
	}

	public static Bundle GetBundleFromURL(String url) {
		Bundle data = new Bundle();

		IntLog.d("MC_dev", "parsing url: " + url);

		// The format is "key___value" pairs joined by "]". For example, "a___1]b___2" gives a=1
		// and b=2. A pair without exactly one "___", such as "c" or "x___y___z", is skipped.
		String[] pairs = url.split("]");
		for (int i = 0; i < pairs.length; i++) {
			String[] param = pairs[i].split("___");
			if (param.length == 2) {
				IntLog.d("MC_dev", "key " + param[0] + ", value " + param[1]);
				data.putString(param[0], param[1]);
			}
		}

		return data;
	}
	
	public static Map<String,String> GetMapFromURL(String url) {
		Map<String,String> map = new HashMap<String,String>();
		// Query-style pairs joined by "&". Values are not URL-decoded, and the "action" and
		// "sanity" keys are dropped. For example, "action=buy&item=7&sanity=x" gives {item=7}.
		// "a=b=c" splits into three parts and is skipped, and for a repeated key the last value
		// wins.
		String[] pairs = url.split("\\&");
		for (int i=0; i < pairs.length; i++) {
			String[] param = pairs[i].split("=");
			if (param.length == 2) {
				if ((!param[0].equals("action")) && (!param[0].equals("sanity"))) {
					map.put(param[0], param[1]);
				}
			}
		}
		return map;
	}

	public static void faqRequest() {
		// Can be called from any thread; the actual work happens in commandHandler.
		mSingleton.sendCommand(COMMAND_FAQ_REQUEST, "");
	}

	public static void blogRequest(int x, int y, int w, int h, int num, String url) {
		// The parameters are stored in statics before the command is posted, so the handler reads
		// them when it runs.
		blogX = x;
		blogY = y;
		blogW = w;
		blogH = h;
		mBlogNum = num;
		mBlogURL = url;
		mSingleton.sendCommand(COMMAND_BLOG_REQUEST, "");
		IntLog.d("MC_dev", "Blog req2: " + mBlogNum + " url:" + mBlogURL);
	}

	public void textInputRequest(String text) {
		// The text reaches TextInputDialog as msg.obj.
		mSingleton.sendCommand(COMMAND_TEXT_INPUT_REQUEST, text);
	}

	public static void facebookPicture(Bitmap bitmap) {
		facebookBitmap = bitmap;
		mSingleton.sendCommand(COMMAND_FACEBOOK_PICTURE, "");
	}

	public static void getCouponCode (int couponType) {
	}

	private void checkForUpdates() {
	}

	private void checkForCrashes() {
		IntLog.d("MC_dev", "Registering for hockey crashes");
	}

	public static void RestartGame() {
		IntLog.d("MC_dev", "RestartGame() called");

		// Schedules the launch intent for 2 s from now with an RTC alarm, then ends the process
		// with exit code 2, so the game comes back in a new process. restartIntent comes from
		// onCreate.
		AlarmManager mgr = (AlarmManager)mSingleton.getSystemService(Context.ALARM_SERVICE);
	    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mSingleton.restartIntent);
	    System.exit(2);
	}

	@Override
	protected void onDestroy() {
		// Shutdown order: let native code prepare, unpause its thread so it can act on the quit
		// request, wait up to 4 s for the thread to end, then release helpers and end the process.
		IntLog.d("MC_dev", "onDestroy()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnDestroy");
		SDLMain.mcPrepareExit();

		IntLog.d("MC_dev", "onDestroy() Resuming C++ thread");
		// A paused native thread could not process nativeQuit, so it is resumed first.
		SDLMain.mcPauseEvent(0);

		IntLog.d("MC_dev", "onDestroy() Sending quit message");
		nativeQuit();
		
		SDLMain.VideoEnded();
		// isDestroying is true only while waiting for the game thread below.
		SDLMain.isDestroying = true;

		if (mSDLThread != null) {
			// Wait maximum 4 sec for game thread to exit before continuing.
			try {
				IntLog.d("MC_dev", "onDestroy() Waiting 4000ms max for C++ thread to end");
				mSDLThread.join(4000);
			} catch (Exception e) {
				IntLog.d("MC_dev", "onDestroy() Problem stopping thread: " + e);
			}

			if (mSDLThread.isAlive()) {
				IntLog.d("MC_dev", "onDestroy() C++ thread wait timed out after 4000ms");
				// A timeout is reported as a non-fatal exception; shutdown then continues anyway.
				TwitFabric.CrashlyticsLogCrashException(new Exception("onDestroy C++ thread wait timed out"));
			}
			
			mSDLThread = null;
			IntLog.d("MC_dev", "onDestroy() Finished closing C++ thread");
		}

		SDLMain.isDestroying = false;
		super.onDestroy();

		InnoLicenseChecker.OnDestroy();

		mPurchaseDatabase.close();

		ReferralHelper.OnDestroy(this);
		
		GIServicesHelper.OnDestroy();

		mItemObserver.running = false;

		// Ending the process means the next launch starts with fresh static state.
		System.exit(0);
	}

	@Override
	public void onTrimMemory(final int level) {
		IntLog.d("MC_dev", "onTrimMemory() " + level);

		SDLMain.crashlyticsLogInfo("SDLActivity: OnTrimMemory");

		// Memory trim levels reach native code only after it has initialised.
		if (SDLMain.mainInit) {
			SDLMain.mcTrimMemory(level);
		}
	}

	@Override
	protected void onPause() {
		IntLog.d("MC_dev", "onPause()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnPause");

		// Always reports the screen as off; onResume reports it on again only when the surface has
		// focus.
		SDLMain.mcScreenEvent(0);

		// The native thread keeps running in Knox mode and, from Android N, in multi-window mode,
		// where the activity can stay visible. In both cases pausedInKnoxMode is set so that
		// onStop does the pause instead.
		if (!isInKnoxMode && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || !isInMultiWindowMode())) {
			IntLog.d("MC_dev", "onPause() Pausing C++ thread");

			SDLMain.mcPauseEvent(1);
		} else {
			pausedInKnoxMode = true;
		}

		super.onPause();

		AppEventsLogger.deactivateApp(this);

		IntLog.d("MC_dev", "onPause(), videoEnded: " + SDLMain.mVideoEnded);

		// The splash video is paused only while it is still running; player errors are logged and
		// ignored.
		if (!SDLMain.mVideoEnded && (videoSplash != null)) {
			IntLog.d("MC_dev", "videoSplash pause");
			if (videoSplash.mp != null) {
				try {
				videoSplash.mp.pause();
				} catch (Exception e) {
					IntLog.d("MC_dev", "Failed to pause video during onPause(): " + e.toString());
				}
			}
		}

		GIServicesHelper.OnPause(this);
		
		if (facebookStreamingHelper != null )
		  facebookStreamingHelper.onPause();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		IntLog.v("SDL", "onNewIntent()");

		IntLog.v("Intents", "onNewIntent() with intent: " + intent);
		IntLog.v("Intents", "onNewIntent() with intent extras: " + intent.getExtras());
		// Extras carry a notification's "cr_intent" and "reward" strings, which go to
		// OnNotificationOpened; absent extras arrive as null.
		GIServicesHelper.OnNewIntent(intent);

		Bundle data = intent.getExtras();
		if (data != null) {
			for (String key : intent.getExtras().keySet()) {
				IntLog.d("OnNotificationOpened: Intents", key + " = " + intent.getStringExtra(key));
			}

			final String crIntent = intent.getStringExtra("cr_intent");
			final String rewards = intent.getStringExtra("reward");

			OnNotificationOpened(crIntent, rewards);
		} else {
			IntLog.d("OnNotificationOpened: Intents", "No start intent extras");
		}


		final Uri uri = intent.getData();
		IntLog.d("Intents", "onNewIntent with intent data: " + uri);

		if (uri != null) {
			// A URI matching the one from the previous call is ignored. A "request_ids" parameter
			// is treated as Facebook requests and only the first id is used, so
			// "request_ids=111,222" passes "111". Any other URI is a deep link for native code.
			if (uri != currentUri) {
				IntLog.d("MC_dev", "New intent: " + uri.toString());
				String request = uri.getQueryParameter("request_ids");
				if (request != null) {
					String[] requests = request.split(",");
					String requestID = requests[0];
					if (mFB != null) {
						mFB.SetNewRequest(requestID);
					}
				} else {
					delayedIntent = null;
					if (SDLMain.mainInit) {
						SDLMain.mcNewIntent(uri.toString());
					} else {
						// Before native init the deep link is only stored in delayedIntent for
						// later.
						delayedIntent = uri.toString();
					}
				}
			}
		}
		// Updated on every call, null included, so the next call compares against this intent's
		// data.
		currentUri = uri;
	}

	public void OnNotificationOpened(final String crIntent, final String rewards) {
		// The intent string goes to native code immediately when it is ready, and is kept in
		// delayedIntent otherwise.
		if (crIntent != null) {
			delayedIntent = null;
			if (SDLMain.mainInit) {
				SDLMain.mcNewIntent(crIntent);
			} else {
				delayedIntent = crIntent;
			}
		}

		// Process the rewards
		if (rewards != null) {
			// Unlike the intent, rewards are not kept: before native init they are ignored.
			if (SDLMain.mainInit) {
				SDLMain.setNotificationReward(rewards);
			}
		}
	}

	@Override
	protected void onResume() {
		IntLog.d("MC_dev", "onResume()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnResume");

		ReferralHelper.OnResume(this);
		loadTiming.mark("ReferralHelper resume");

		try {
			// Analytics activation failures are ignored.
			AppEventsLogger.activateApp(this);
			loadTiming.mark("AppEventsLogger resume");
		} catch (Exception e) {
		}

		// An early-init failure is rethrown unchecked, so it stops onResume instead of being
		// skipped.
		try {
			GIServicesHelper.EarlyInitIfNeeded();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		loadTiming.mark("GIServicesHelper early init");
		GIServicesHelper.OnResume(this);	
		loadTiming.mark("GIServicesHelper resume");
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (mNotificationManager != null) {
			// Opening the game clears every notification this app has posted.
			mNotificationManager.cancelAll();
			loadTiming.mark("Cancel notifications");
		}

		// Check if surface has focus
		if (SDLSurface.mHasFocusNow) {
			SDLMain.mcScreenEvent(1);
		}

		// With a surface present, native code gets a flag update; without one, it is asked to
		// restore rendering.
		if (mSurface != null) {
			SDLMain.mcSetFlags(1432, 1);
		}
		else {
			SDLMain.mcRenderRestore();
		}

		IntLog.d("MC_dev", "onResume() Resuming C++ thread");
		// Resumes the game thread that onStart and onPause left paused.
		SDLMain.mcPauseEvent(0);

		if (SDLMain.mainInit) {
			playerLevelInfo();
		}

		super.onResume();

		IntLog.d("MC_dev", "onResume(): videoEnded " + SDLMain.mVideoEnded);

		// Restarts the splash video only while it has not finished.
		if (SDLMain.mVideoEnded == false) {
			if (videoSplash != null) {
				IntLog.d("MC_dev", "videoSplash resume");
				if (videoSplash.mp != null) {
					try {
						videoSplash.mp.start();
					} catch (Exception e) {
						IntLog.d("MC_dev", "Failed to resume video during onResume(): " + e.toString());
					}
				}
			}
		}
		loadTiming.mark("Video started");

		ReferralHelper.OnResume(mSingleton);
		
		if (facebookStreamingHelper != null )
		  {
  		  facebookStreamingHelper.onResume();
         
		  }
		loadTiming.mark("onResume");
	}

	@Override
	protected void onStart() {
		IntLog.d("MC_dev", "onStart()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnStart");

		// Preload the fmod
		if (mIsLibraryLoaded == false) {
			// The game library is either bundled in the app, loaded by name when it is "kingdom",
			// or loaded from the app's private files directory by full path. fmod is always loaded
			// first, ahead of it.
			final String libName = AutoUpgrade.GetLibraryName();
			IntLog.d("libso", "Library name to load: " + libName);
			
			System.loadLibrary("fmod");
			if (libName.equals("kingdom")) {
				System.loadLibrary(libName);
			} else {
				String libFilenamePath = mSingleton.getFileStreamPath(libName).getPath();
				IntLog.d("libso", "Loading library from path: " + libFilenamePath);
				System.load(libFilenamePath);
			}
			loadTiming.mark("Game code loaded");
		}

		// Leaving the background resets the flag set by onPause.
		if (pausedInKnoxMode) {
			pausedInKnoxMode = false;
		}

		super.onStart();

        PlayServiceHelper.OnStart();    // Google login
		loadTiming.mark("PlayServiceHelper start");

		NativeNearbyHelper.mInstance.OnStart();
		loadTiming.mark("NativeNearbyHelper start");

        if (SDLMain.mServiceAdvertisers != null)
		{
            for (int i = 0; i < SDLMain.mServiceAdvertisers.size(); ++i)
			{
                ServiceAdvertisingHelper helper = SDLMain.mServiceAdvertisers.valueAt(i);
                if (helper != null) helper.OnStart();
            }
			loadTiming.mark("ServiceAdvertisers start");
        }
        if (SDLMain.mServiceDiscoverers != null)
		{
            for (int i = 0; i < SDLMain.mServiceDiscoverers.size(); ++i)
			{
                ServiceDiscoveryHelper helper = SDLMain.mServiceDiscoverers.valueAt(i);
                if (helper != null) helper.OnStart();
            }
			loadTiming.mark("ServiceDiscoverers start");
        }

		ReferralHelper.OnStart(this);
		loadTiming.mark("ReferralHelper start");

		// Records a launch event tagged with the stored session count, which defaults to 0.
		GlobalLog.LogEverywhere("App_launch_custom", "game.launch?count=" + SDLMain.GetSetting_Int("session_count", "", 0), 0, true);

		IntLog.d("MC_dev", "onStart() ResponseHandler.register");
		// Re-registration pairs with the unregister in onStop.
		ResponseHandler.register(mPurchaseObserver);

		IntLog.d("MC_dev", "onStart() Pausing C++ thread");
		// The game thread stays paused until onResume unpauses it.
		SDLMain.mcPauseEvent(1);

		if (mItemObserverThread == null) {
			IntLog.d("MC_dev", "onStart() Restarting item observer");

			// running is set back to true before the new thread starts, because onStop left it
			// false and the loop would otherwise exit at once.
			mItemObserver.running = true;
			mItemObserverThread = new Thread(mItemObserver);
			mItemObserverThread.start();
		}

		// A game thread that has already ended is dropped so a new one is created below. The first
		// onStart also creates it, since mSDLThread starts out null.
		if ((mSDLThread != null) && (!mSDLThread.isAlive())) {
			IntLog.d("MC_dev", "onStart() C++ thread has finished in the past, restarting");
			SDLMain.crashlyticsLogInfo("onStart() C++ thread has finished in the past, restarting");
			mSDLThread = null;
		}
		
		if (mSDLThread == null) {
			IntLog.d("MC_dev", "onStart() Creating C++ thread");

			mSDLThread = new Thread(new SDLMain(), "SDLThread");
			mSDLThread.start();
			loadTiming.mark("Game start");
		}
	}

	public void SOMADLTracking(Context context) {
		// Sends a download-tracking ping. It makes a blocking network call on the calling thread,
		// and every failure is only logged.
		if (context == null) {
			Log.e("SOMA", "Received uninitialized context!");
			return;
		}

		HttpURLConnection httpClient = null;
		InputStream stream = null;

		try {
			String ownid = null;

			try {
				// The identifier is the lower-cased telephony device id, then ANDROID_ID if that
				// is empty. The inner catch covers failures of these lookups, such as a
				// SecurityException when the phone-state permission is missing.
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String deviceId = telephonyManager == null ? null : telephonyManager.getDeviceId();
				if (deviceId != null)
					deviceId = deviceId.toLowerCase();
				ownid = deviceId;
				
				if ((ownid == null) || (ownid.length() == 0)) 
				{
					IntLog.d("MC_dev", "No IMEI/MEID found, using ANDROID_ID instead");
					ownid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				}

			} catch (Exception e) {
			}

			// If both lookups give nothing, a fixed literal is sent, so the URL always has an
			// ownid.
			if (ownid == null)
				ownid = "0000000000000000";

			String apppackage = context.getPackageName();

			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(apppackage, 0);
			apppackage = packageInfo.packageName;
			String appversion = packageInfo.versionName;

			SharedPreferences preferences = context.getSharedPreferences(apppackage, Context.MODE_PRIVATE);
			// The flag lives in preferences named after the package and starts as true. Only a
			// reply with HTTP 200 sets it to false, so every ping up to the first successful one
			// reports firststart=true.
			boolean isfirstping = preferences.getBoolean("firstping", true);
			// The package and version are URL-encoded; ownid is appended as it is.
			StringBuffer requestURL = new StringBuffer().append("https://soma.smaato.net/oapi/dl.jsp").append("?app=").append(URLEncoder.encode(apppackage, "UTF-8"))
					.append("&ownid=").append(ownid).append("&version=").append(URLEncoder.encode(appversion, "UTF-8")).append("&firststart=").append(isfirstping);

			IntLog.v("SOMA", "Download tracking ping: " + requestURL.toString());

			// send request
			httpClient = (HttpURLConnection) new URL(requestURL.toString()).openConnection();
			httpClient.setRequestMethod("GET");
			httpClient.setConnectTimeout(10000);
			httpClient.connect();
			stream = httpClient.getInputStream();
			if (httpClient.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (isfirstping) {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("firstping", false);
					editor.commit();
				}
				IntLog.v("SOMA", "Success");
			}
		} catch (Exception e) {
			Log.e("SOMA", e.getMessage());
		} finally {
			// The stream and connection are released on every path, including failures.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			if (httpClient != null) {
				httpClient.disconnect();
			}
		}

	}

	@Override
	protected void onStop() {
		IntLog.d("MC_dev", "onStop()");
		SDLMain.crashlyticsLogInfo("SDLActivity: OnStop");

		// This covers the case where onPause skipped the pause in Knox or multi-window mode.
		if (pausedInKnoxMode) {
			IntLog.d("MC_dev", "onStop() Pausing C++ thread");

			SDLMain.mcPauseEvent(1);
		}

		super.onStop();

		// Stop play services
		PlayServiceHelper.OnStop();

		// Stop nearby helper
		NativeNearbyHelper.mInstance.OnStop();

		// Stop advertising helpers
        if (SDLMain.mServiceAdvertisers != null)
		{
            for (int i = 0; i < SDLMain.mServiceAdvertisers.size(); ++i)
			{
                ServiceAdvertisingHelper helper = SDLMain.mServiceAdvertisers.valueAt(i);
                if (helper != null) helper.OnStop();
            }
        }

        // Stop service discovery
		if (SDLMain.mServiceDiscoverers != null)
		{
            for (int i = 0; i < SDLMain.mServiceDiscoverers.size(); ++i)
			{
                ServiceDiscoveryHelper helper = SDLMain.mServiceDiscoverers.valueAt(i);
                if (helper != null) helper.OnStop();
            }
        }

		ReferralHelper.OnStop(this);

		// Purchase responses stop reaching this observer until onStart registers it again.
		ResponseHandler.unregister(mPurchaseObserver);

		/*
		 * Stop the item observer thread
		 */
		IntLog.d("MC_dev", "onStop() Stopping mItemObserverThread");

		// Clearing running lets the observer loop end. join then blocks the UI thread until it
		// does, and the thread is nulled only after a successful join, which lets onStart restart
		// it.
		mItemObserver.running = false;

		if (mItemObserverThread != null) {
			try {
				mItemObserverThread.join();
				mItemObserverThread = null;
			} catch (Exception e) {
				IntLog.d("MC_dev", "onStop() Failed to stop");
			}
		}

		IntLog.d("MC_dev", "onStop() Stopped mItemObserverThread");
		
		Ringer.Deinit();
		
		IntLog.d("MC_dev", "onStop() Completed");
	}
	
	/**
	 * Looks up the "fb_" plus id key, for example "fb_42" for id 42, and returns "" when it is
	 * missing or the lookup throws.
	 */
	static String UncacheUserID_FBid (final long id) {
		try {
			SharedPreferences prefs = mSingleton.getSharedPreferences("MCGUID_FBID", Context.MODE_PRIVATE);
			return prefs.getString("fb_"+id, "");
		} catch (Exception ex) {

		}
		return "";
	}

	/**
	 * commit writes synchronously, so the mapping is on disk when the call returns.
	 */
	static void CacheUseID_FBid (final long id, final String guid) {
		IntLog.d("gauth", "Caching fb id: " +id+ " - "+ guid);
		try {
			SharedPreferences prefs = mSingleton.getSharedPreferences("MCGUID_FBID", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("fb_"+id, guid);
			editor.commit();
		} catch (Exception e) {
			IntLog.d("MC", "Save param failed: " + e.toString());
		}
	}

	/**
	 * Implemented in the library loaded by onStart, so these can only be called after it is
	 * loaded.
	 */
	public static native int nativeInit();
	public static native void nativeQuit();
	public static native void nativeRunAudioThread();

	public static boolean IsFortumo() {
		return false;
	}

	/**
	 * onBackPressed calls these two to pass a back press to native code.
	 */
	public static native void onNativeKeyDown(final int keyCode);

	public static native void onNativeKeyUp(final int keyCode);

	public static native void onNativeTouch(final int action, final float x, final float y, final float p, final int index, final int touchDevice);

	public static native void onNativeAccel(final float x, final float y, final float z);

	public static native void onNativeResize(final int x, final int y, final int format);

	public static native void nativeExit(int exit_code);

	public static void ResetOrientation() {
	}

	public static void RefixImmersive() {
		// Waits 500 ms on a background thread, then applies the system UI visibility flags on the
		// UI thread, on KitKat and later. Errors are ignored.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {

				}
				mSingleton.runOnUiThread(new Runnable() {

					@Override
					public void run() {
							if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								try {
									mSingleton.getWindow().getDecorView().setSystemUiVisibility(0x00001706);
								} catch (Exception ex) {
	
								}
							}
					}
				});
			}
		}).start();
	}

	void sendCommand(int command, Object data) {
		// Can be called from any thread. obtainMessage takes a pooled Message, and the command
		// code goes in arg1 with the payload in obj.
		Message msg = commandHandler.obtainMessage();
		msg.arg1 = command;
		msg.obj = data;
		commandHandler.sendMessage(msg);
	}

	/**
	 * These GL bridge calls need mSurface to be set.
	 */
	public static boolean createGLContext(int majorVersion, int minorVersion) {
		return mSurface.initEGL(majorVersion, minorVersion);
	}

	public static void destroyGLContext() {
		mSurface.destroyEGL();
	}

	public static void flipBuffers() {
		mSurface.flipEGL();
	}

	public static void setActivityTitle(String title) {
		mSingleton.sendCommand(COMMAND_CHANGE_TITLE, title);
	}

	/**
	 * This method is called by SDL using JNI.
	 */
	public static Object audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
		// Frame size in bytes is channels times bytes per sample, so 16-bit stereo gives 4.
		int channelConfig = isStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO
				: AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioFormat = is16Bit ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
		// Raises desiredFrames to at least the platform minimum buffer in frames, rounded up. For
		// example, at 44100 Hz 16-bit stereo, a minimum of 14144 bytes gives (14144 + 3) / 4 =
		// 3536 frames, so a request for 1024 frames becomes 3536 and the track buffer is 14144
		// bytes.
		int frameSize = (isStereo ? 2 : 1) * (is16Bit ? 2 : 1);

		IntLog.d("MC_dev",
				"SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit") + " "
						+ ((float) sampleRate / 1000f) + "kHz, " + desiredFrames + " frames buffer");

		// Let the user pick a larger buffer if they really want -- but ye
		// gods they probably shouldn't, the minimums are horrifyingly high
		// latency already
		desiredFrames = Math.max(desiredFrames,
				(AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat) + frameSize - 1) / frameSize);

		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
				desiredFrames * frameSize, AudioTrack.MODE_STREAM);

		audioStartThread();

		IntLog.d("MCdev",
				"SDL audio: got " + ((mAudioTrack.getChannelCount() >= 2) ? "stereo" : "mono") + " "
						+ ((mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) ? "16-bit" : "8-bit") + " "
						+ ((float) mAudioTrack.getSampleRate() / 1000f) + "kHz, " + desiredFrames + " frames buffer");

		if (is16Bit) {
			// buf is sized in samples, not bytes, so the example above gives a short[7072].
			buf = new short[desiredFrames * (isStereo ? 2 : 1)];
		} else {
			buf = new byte[desiredFrames * (isStereo ? 2 : 1)];
		}
		return buf;
	}

	/**
	 * Starts the track and then runs the native audio loop on a thread at maximum priority; the
	 * thread lasts as long as that loop does.
	 */
	public static void audioStartThread() {
		IntLog.d("MC_dev", "audioStart");
		mAudioThread = new Thread(new Runnable() {
			public void run() {
				try {
					mAudioTrack.play();
				} catch (Exception e) {
					e.printStackTrace();
				}
				nativeRunAudioThread();
			}
		});

		// I'd take REALTIME if I could get it!
		mAudioThread.setPriority(Thread.MAX_PRIORITY);
		mAudioThread.start();
	}

	/**
	 * Writes until the whole buffer is accepted. A partial write moves the offset on, a zero
	 * result sleeps 1 ms and tries again, and a negative result drops the rest of the buffer. For
	 * example, 7072 samples accepted as 4096 and then 2976 take two calls.
	 */
	public static void audioWriteShortBuffer(short[] buffer) {
		try {
			for (int i = 0; i < buffer.length;) {
				int result = mAudioTrack.write(buffer, i, buffer.length - i);
				if (result > 0) {
					i += result;
				} else if (result == 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				} else {
					IntLog.d("MC_dev", "SDL audio: error return from write(short)");
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works the same way as the short version, but on 8-bit samples.
	 */
	public static void audioWriteByteBuffer(byte[] buffer) {
		try {
			for (int i = 0; i < buffer.length;) {
				int result = mAudioTrack.write(buffer, i, buffer.length - i);
				if (result > 0) {
					i += result;
				} else if (result == 0) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				} else {
					IntLog.d("MC_dev", "SDL audio: error return from write(short)");
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The join waits until the native audio loop has returned, and only then is the track stopped.
	 * Both references are nulled so a later audioInit starts clean.
	 */
	public static void audioQuit() {
		IntLog.d("MC_dev", "audioQuit");

		if (mAudioThread != null) {
			try {
				mAudioThread.join();
			} catch (Exception e) {
				IntLog.d("MC_dev", "Problem stopping audio thread: " + e);
			}
			mAudioThread = null;
		}

		if (mAudioTrack != null) {
			try {
				mAudioTrack.stop();
			} catch (Exception i) {

			}
			mAudioTrack = null;
		}
	}

	private void trackDownload(String guid) 
	{
	}
}
