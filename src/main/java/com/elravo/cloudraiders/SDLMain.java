/*
 * Bridges the native game engine and Android. run() is the engine thread's body. The many static
 * methods are entry points that native code calls to reach platform services, and the native
 * declarations at the end are how Java calls back into the engine. run() registers the
 * environment, sets language and number-format data, and builds a pool of sixteen hidden edit
 * boxes on the UI thread. It then waits for the surface, initialises payments and the splash
 * video, and blocks in SDLActivity.nativeInit() until the game ends. Any method that touches a
 * view posts a Runnable to the UI thread, because views may only be changed there. Shared state
 * lives in static fields: mainInit, mVideoEnded, the edit-box pool, and the like-button records
 * and pool. loadFile sends resource bytes to native code through fetchFile, preferring a newer
 * downloaded copy, then expansion-pack data, then the APK asset.
 */
package com.elravo.cloudraiders;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.content.ContextCompat;

import com.facebook.share.widget.LikeView;
import com.jalnolix.gsads.timers.AdPlacementStrategy;
import com.jalnolix.gsnotifications.GSNotifications;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.billing.GSPayListener;
import com.jalnolix.gsservices.stats.Stats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

class SDLMain implements Runnable {

	/**
	 * Record for one like button made by jni_FbLike_Create. ID is the handle native code uses to
	 * address it. button becomes null once jni_FbLike_Destroy has moved its view to the fbLikes
	 * reuse pool.
	 */
	static class NativeFbLike
	{
		/**
		 * Taken from nextFbLikeId, so IDs start at 1 and are never reused within the process.
		 */
		public int ID;
		LikeView button;
		int h;
		/**
		 * 1 means shown. jni_FbLike_SetVisible stores whatever value it receives.
		 */
		int visible;
		int w;
		int x;
		int y;
	}

	/**
	 * Handle for one pooled edit box. ID is the 1-based slot of the box in editBoxes. x, y, w and
	 * h keep the last values set through the jni_Text_ setters, so later calls can apply them
	 * again.
	 */
	static class NativeText
	{
		public int ID;
		EditText editText;
		int h;
		/**
		 * 1 means shown. jni_Text_SetPosition uses it to restore visibility when a box moves back
		 * on screen.
		 */
		int visible;
		/**
		 * Last width from jni_Text_SetSize. Several setters apply it again with setWidth, and it
		 * stays 0 until a size has been set.
		 */
		int w;
		int x;
		int y;
	}

	/**
	 * Pack IDs accepted by registerPackFile and fetchPackData. Each ID maps to slot ID - 1 of
	 * blobs, so only 1 and 2 are valid.
	 */
	static public final int EXPANSION_MAIN_ID = 1;
	static public final int EXPANSION_PATCH_ID = 2;
	/**
	 * Standard Base64 alphabet for encode64: 26 upper-case letters, 26 lower-case letters, 10
	 * digits, then '+' at index 62 and '/' at 63.
	 */
	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	private static boolean isGlobalUpdateInProgress = false;
	private static Thread updateThread2;
	private static boolean resetUpdateTime = false;
	
	private static Thread registrationThread;

	/**
	 * One shared bitmap. savePicture replaces it, and saveScreenshot and postPicture compress
	 * whatever it currently holds, so savePicture must have run before either of them.
	 */
	public static Bitmap b;
	/**
	 * Runs parallel to editBoxes: entry i is true while box i is not handed out to native code.
	 * run() fills both lists on the UI thread. jni_Text_Create claims entries on the caller's
	 * thread, and jni_Text_Destroy frees them on the UI thread.
	 */
	public static ArrayList<Boolean> editBoxFree;
	public static ArrayList<EditText> editBoxes;
	/**
	 * Cache of downloaded-file versions to skip. It is parsed from the "failed_versions"
	 * preference by the first loadFile that finds an updated file, and is not read again after
	 * that.
	 */
	public static int[] failedUpdateVersions;
	private static ArrayList<LikeView> fbLikes;
	public static boolean lastFriendFocus;
	public static boolean mRewriteUser;
	/**
	 * Created on demand on the UI thread by jni_PlayVideo and the video setters, then reused for
	 * every later video.
	 */
	private static VideoPlayer mVideoPlayer;
	/**
	 * Carries the byte buffer from jni_PlayVideo's calling thread to its UI-thread runnable, which
	 * clears it once the player has taken it.
	 */
	private static byte[] mVideoPlayerBuffer;
	/**
	 * True from early in run() until the native loop returns. The text listeners and the input
	 * connection forward events to native code only while it is set.
	 */
	public static boolean mainInit;
	private static ArrayList<NativeFbLike> nativeFbLikes;
	private static ArrayList<NativeText> nativeTexts;
	public static int bonusCB = 0;
	public static int bonusGold = 0;
	public static boolean g_GettingSaveInProgress = false;
	private static Map<Object, String> mp = new HashMap<>();
	/**
	 * ID of the like button whose area received the most recent touch. The intercepting layout in
	 * jni_FbLike_Create sets it, and it stays 0 until a button is touched.
	 */
	public static int activeNativeFbLike = 0;
	/**
	 * Set once by VideoEnded. run()'s helper thread polls it before showing the surface again.
	 * Orientation and error-dialog requests are held back until it is true.
	 */
	protected static boolean mVideoEnded = false;
	/**
	 * Orientation requested before the splash video ended. -2 means nothing is pending, because
	 * VideoEnded applies only the four ActivityInfo values it checks for.
	 */
	protected static int mPendingOrientation = -2;
	/**
	 * run() polls this every 10 ms and continues start-up only once it is true or isDestroying is
	 * set.
	 */
	protected static boolean mSurfaceCreated = false;
	public static boolean isRestarting = false;
	public static boolean isSaveRestart = false;
	/**
	 * Volatile because run() polls it in a loop on the engine thread. run() clears it again when
	 * it abandons start-up because of it.
	 */
	public static volatile boolean isDestroying = false;
	/**
	 * Error-dialog text held back while the splash video plays. VideoEnded shows the dialog and
	 * resets all three fields to null.
	 */
	public static String gPendingErrorTitle = null;
	public static String gPendingErrorMessage = null;
	public static String gPendingErrorButtonText = null;
	/**
	 * Next like-button ID. Every create increments it, and nothing decrements it.
	 */
	private static int nextFbLikeId = 1;
	/**
	 * Live advertisers and discoverers, keyed by the ID native code passed to the matching start
	 * call.
	 */
	public static SparseArray<ServiceAdvertisingHelper> mServiceAdvertisers = new SparseArray<>();
	public static SparseArray<ServiceDiscoveryHelper> mServiceDiscoverers = new SparseArray<>();
	/**
	 * Set by setLastGUID, which combines two 32-bit halves into it.
	 */
	public static long mLastLoadedCityGUID = 0L;

	
	/**
	 * Reads an integer flag from the "MyCountry_flags" preferences. Only the exact value 1 enables
	 * the feature; a missing key counts as 0, and any other value, such as 2, also gives false.
	 */
	public static boolean OfferwallMoneyEnabled()
	{
		SharedPreferences myCountry = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int offerwall_enable = 0;
		if (myCountry.contains("offerwall_enable"))
		{
			offerwall_enable = myCountry.getInt("offerwall_enable", 0);
		}
		return (1 == offerwall_enable);
	}
	
	/**
	 * Same rule as OfferwallMoneyEnabled, for the "more_games" key. LevelPaymentEnabled and
	 * BlockSaveSendEnabled below follow it for their own keys.
	 */
	public static boolean MoreGamesEnabled()
	{
		SharedPreferences myCountry = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int more_games = 0;
		if (myCountry.contains("more_games"))
		{
			more_games = myCountry.getInt("more_games", 0);
		}
		return (1 == more_games);
	}
	
	public static boolean LevelPaymentEnabled()
	{
		SharedPreferences myCountry = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int level_pay = 0;
		if (myCountry.contains("level_pay"))
		{
			level_pay = myCountry.getInt("level_pay", 0);
		}
		return (1 == level_pay);
	}
	
	public static boolean BlockSaveSendEnabled()
	{
		SharedPreferences myCountry = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int block_save_send = 0;
		if (myCountry.contains("block_save_send"))
		{
			block_save_send = myCountry.getInt("block_save_send", 0);
		}
		return (1 == block_save_send);
	}
	
	public static void SetVisitingName(String name)
	{
		mcSetVisitingName(name);
	}
	
	/**
	 * Unpacks two 8-bit fields from the encoded ID. Bits 0–7 give the index and bits 16–23 the
	 * type; bits 8–15 and everything above bit 23 are ignored. Example: 0x030205 gives index 5 and
	 * type 3. Both go to native code in that order, followed by status.
	 */
	public static void mcUpdateFriendStatus(long id_encoded, int status)
	{
		int index = (int)(id_encoded & ((1 << 8) - 1));
		int id_type = (int)((id_encoded >> 16) & ((1 << 8) - 1));
		mcSetFriendStatus(index, id_type, status);
	}
	
	/**
	 * Both closing callbacks end in the same native mcClosedPost notification; only the log text
	 * differs.
	 */
	public static void TwitterClosed()
	{
		IntLog.d("MC_dev", "TwitterClosed");
		mcClosedPost();
	}
	
	public static void FacebookClosed()
	{
		IntLog.d("MC_dev", "FacebookClosed");
		mcClosedPost();
	}

	/**
	 * Linear, case-sensitive search using equals. A null value never matches, but a null element
	 * in the array would throw when equals is called on it.
	 */
	public static boolean Contains(String[] array, String value)
	{
		for (int i = 0; i < array.length; i++)
		{
			if (array[i].equals(value))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds a Calendar from the locale in the system configuration and returns its time zone.
	 * Calendar.getInstance(locale) uses the default time zone, so the locale only changes the
	 * calendar. Any exception falls back to TimeZone.getDefault().
	 */
	static public TimeZone getTimeZone()
	{
		try
		{
		   Configuration config = new Configuration();
		   Settings.System.getConfiguration(SDLActivity.mSingleton.getContentResolver(), config);
		   Locale locale = config.locale;
		   Calendar calendarInstance = Calendar.getInstance(locale);
		   return calendarInstance.getTimeZone();
		}
		catch (Exception e)
		{
		  return TimeZone.getDefault();
		}
	}

	public static void Posted(int social, int cb_hash){
		ReferralHelper.OnSocnetPosted(social, cb_hash);		
	}
	
	
	/**
	 * Tells native code which UI language to use. It derives a language code from the default
	 * locale and marks that language as available unless the "dis_lang2" preference disables it.
	 * At the end it passes the stored "selected_language" value, and whether that key existed, to
	 * mcSetLanguage. It also flags high-density screens to native code.
	 */
	public static void GrabLanguage() {
		
		IntLog.d("MC_dev", "Grabbing current language");
		String getlanguage = Locale.getDefault().getLanguage();
		IntLog.d("MC_dev", "Got locale: " + getlanguage);
		String country_code = "";
		// Keeps only the part before the first underscore. Chinese is then split by country:
		// traditional for Taiwan, simplified for every other country.
		String[] params = getlanguage.split("\\_");		
		getlanguage = params[0];
		if (getlanguage.equals("zh"))		
		{			
			country_code = Locale.getDefault().getCountry();			
			if (country_code.equals("TW"))			
			{				
				getlanguage = "zh-Hant";			
			}			
			else			
			{				
				getlanguage = "zh-Hans";			
			}					
		}					
		IntLog.d("MC_dev", "GrabLanguage getlanguage " + getlanguage);		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		IntLog.d("MC_dev", "DPI: " + displaymetrics.densityDpi + ", Density: " + displaymetrics.density);	
		// Either test marks the screen as high density: flag 1000 goes to native code and
		// SDLActivity.isXHighDPI is set. Example: a 240 dpi screen whose density is 2.0 still
		// qualifies through the second test.
		if (displaymetrics.densityDpi >= 280 || displaymetrics.density >= 2.0f)
		{
			// high-density display
			mcSetFlags(1000, 1);
			SDLActivity.isXHighDPI = true;
		}
		
		// selected_language is read here, before the Russian branch below may write it. So
		// mcSetLanguage at the end receives the value stored on an earlier run. On a first Russian
		// launch it is still 0 with isContain false, and the stored 1 takes effect on the next
		// run.
		SharedPreferences myCountry = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int selected_language = 0;
		boolean isContain = false;
		if (myCountry.contains("selected_language"))
		{
			isContain = true;
			selected_language = myCountry.getInt("selected_language", 0);
		}
		// Disabled languages arrive as one "~"-separated string, for example "de~fr". A missing
		// key gives "", which splits into a single empty entry that matches no language code.
		String dis_lang2 = myCountry.getString("dis_lang2", "");
		String[] disabled_languages = dis_lang2.split("~");
		IntLog.d("MC_dev", "dis_lang2: " + dis_lang2);
		IntLog.d("MC_dev", "length: " + disabled_languages.length);
				
		for (int i=0; i<disabled_languages.length; ++i)
		{
			IntLog.d("MC_dev", "disabled lang: " + disabled_languages[i]);
		}
		// Each branch maps one code to the number native code uses: ru 1, de 2, lv 3, es 4, it 5,
		// fr 6, ko 7, ja 8, tr 9, pt 10, zh-Hans 15, zh-Hant 16. At most one branch matches,
		// because getlanguage holds a single code.
		if (getlanguage.equalsIgnoreCase("ru"))
		{
			// Only Russian also saves its number as selected_language. The other languages only
			// report availability through mcSetAvailableLanguage.
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(1);
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.putInt("selected_language", 1);
					editor.commit();					
				}
				catch (Exception ex) { }
			}
			else
			{
				// A disabled language removes any saved choice, so the next run reads no
				// selected_language key. This run still passes the value read earlier.
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("de"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(2);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("lv"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(3);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("es"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(4);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("it"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(5);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("fr"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(6);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}			
		}
		if (getlanguage.equalsIgnoreCase("ko"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(7);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}			
		}
		if (getlanguage.equalsIgnoreCase("ja"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{
				mcSetAvailableLanguage(8);
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}			
		}
		if (getlanguage.equalsIgnoreCase("tr"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{				
				mcSetAvailableLanguage(9);			
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("pt"))
		{
			if (!Contains(disabled_languages, getlanguage))		
			{				
				mcSetAvailableLanguage(10);			
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}		
		// zh-Hant and zh-Hans can only come from the Chinese split above, since a locale language
		// code contains no hyphen.
		if (getlanguage.equalsIgnoreCase("zh-Hant"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{				
				mcSetAvailableLanguage(16);			
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		if (getlanguage.equalsIgnoreCase("zh-Hans"))
		{
			if (!Contains(disabled_languages, getlanguage))
			{				
				mcSetAvailableLanguage(15);			
			}
			else
			{
				try
				{
					SharedPreferences.Editor editor = myCountry.edit();
					editor.remove("selected_language");
					editor.commit();
				}
				catch (Exception ex) { }
			}
		}
		// variant is 1 only when the key existed at the moment it was read near the start of this
		// method.
		IntLog.d("MC_dev", "setting language " + selected_language + " and exists: " + isContain);
		mcSetLanguage(selected_language, isContain ? 1 : 0);
	}

	/**
	 * Reads four bytes as a big-endian int. The OR terms are written out of order, but each byte
	 * keeps its own shift. Example: bytes 00 00 01 02 give 258. At end of stream read() returns
	 * -1, and its set sign bits then fill the result.
	 */
	public static int ReadInt(InputStream stream) throws IOException
	{
		int b1 = stream.read();
        int b2 = stream.read();
        int b3 = stream.read();
        int b4 = stream.read();
        
        return (b1 << 24) | (b3 << 8) | (b2 << 16) | b4;
	}

	/**
	 * Loads one resource and hands its full content to native code through fetchFile. Nothing is
	 * returned, so failures show only in the log. location 1 reads a gzipped file from app-private
	 * storage. Otherwise it tries, in order: a downloaded "up_" copy, expansion-pack data chosen
	 * by flags, a font under /system/fonts/, and finally the APK asset.
	 */
	public static void loadFile(String name, int location, int flags, int offset, int size)
	{
		if(location == 1)	//gzipped file from internal storage
		{
			try
			{
				IntLog.d("MC_dev", "loadFile: trying to load (local file) " + name);
				
					// The buffer is sized from available() and filled by one read call. The gzip
					// data is then inflated in 512-byte chunks into a growing byte stream.
					InputStream is = SDLActivity.mSingleton.openFileInput(name);
					byte[] bytearray = new byte[is.available()];
					is.read(bytearray);
					is.close();
					GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(bytearray));
					ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		        	byte[] buf = new byte[512];
		        	int read = 0;
		        	while((read = gzin.read(buf)) > 0)
		        	{
		        		byte_out.write(buf, 0, read);
		        	}
					bytearray = byte_out.toByteArray();
					gzin.close();
					byte_out.close();
					fetchFile(bytearray);
					IntLog.d("MC_dev", "loadFile: success with (local file) " + name);
					
					return;					
				
			}
			catch (FileNotFoundException e)
			{
				IntLog.d("MC_dev", "loadFile: an error (local file) " + name);
				e.printStackTrace();
				
				return;
			}
			catch (IOException e)
			{
				IntLog.d("MC_dev", "loadFile: an error (local file) " + name);
				e.printStackTrace();
				
				return;
			}
			
		}
		try {
			//first check for updated version of file
			try
			{
				// The updated copy is named from the second path segment only. Example:
				// "data/level1.bin" looks for "up_level1.bin" among the app-private files. A name
				// without '/' throws here and drops to the catch, which moves on to the pack and
				// asset paths.
				String[] temp = name.split("\\/");
				String nearname = "up_"+temp[1];
				File file = SDLActivity.mSingleton.getFileStreamPath(nearname);
				if(file.exists() == true)
				{
					if(failedUpdateVersions == null)
					{
						SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
						String failed_versions = prefs.getString("failed_versions", "");
						// "failed_versions" is comma-separated, for example "12,15". Empty entries
						// leave 0 in their slot, so an empty preference gives a one-slot array
						// holding 0.
						String[] splited_failed_versions = failed_versions.split("\\,");
						failedUpdateVersions = new int[splited_failed_versions.length];
						for(int xu = 0; xu<splited_failed_versions.length;xu++)
						{
							if(!splited_failed_versions[xu].isEmpty())
							{
								failedUpdateVersions[xu] = Integer.parseInt(splited_failed_versions[xu]);
								IntLog.d("MCdev2", "Ignoring version: "+failedUpdateVersions[xu]);
							}
						}

						IntLog.d("MCdev2", "Loaded ignored versions: "+failed_versions);
					}

					IntLog.d("MCdev2", "Loading updated file: "+file);
					//if updated version of file is available, then send its content to native code
					InputStream is = SDLActivity.mSingleton.openFileInput(nearname);
					// The updated file starts with a four-byte big-endian version, and the bytes
					// after it are the content. The file is used only if its version is above
					// AutoUpgrade.SYSTEM_VERSION and is not in the failed list. Example: with
					// SYSTEM_VERSION 10, a version-12 file is used unless 12 is listed as failed.
					int version = AutoUpgrade.ReadInt(is);
					boolean ignored = false;
					//check whether this version is marked as failed
					if(failedUpdateVersions != null)
					{
						for(int ux = 0; ux<failedUpdateVersions.length;ux++)
						{
							if(failedUpdateVersions[ux] == version)
							{
								ignored = true;
							}
						}
					}
					if(version > AutoUpgrade.SYSTEM_VERSION && !ignored)
					{
						// Once the version header has been read, available() counts only the
						// remaining bytes, so the header is never passed to native code.
						int sizeOfFile = is.available();
						IntLog.w("MCdev2", "Size of file "+sizeOfFile);
						byte[] bytearray = new byte[sizeOfFile];
						is.read(bytearray,0, sizeOfFile);
						fetchFile(bytearray);

						is.close();
						return;
					}
					is.close();
				}
			}
			catch (Exception ex)
			{
				IntLog.w("MCdev2", "loadFile: fail while loading updated file" + ex.toString());
				//fall back to the original file
			}

			// Flags choose pack data: 0x40 reads from the main pack and 0x20 from the patch pack.
			// If both are set, the patch read wins because it is assigned second. 0x01 marks the
			// data, or the asset when no pack bit is set, as gzip-compressed. Example: 0x41
			// inflates a main-pack slice; 0x20 passes a patch slice through unchanged.
			if(flags != 0)
			{
				byte[] blob = null;
				if((flags&0x40) != 0)
				{
					blob = fetchPackData(offset, size, EXPANSION_MAIN_ID);
				}
				if((flags&0x20) != 0)
				{
					blob = fetchPackData(offset, size, EXPANSION_PATCH_ID);
				}
				if((flags&0x01) != 0)
				{
					InputStream is = null;
					if(blob != null)
					{
						is = new GZIPInputStream(new ByteArrayInputStream(blob));
					}
					else
					{
						is = new GZIPInputStream(SDLActivity.manager.open(name, AssetManager.ACCESS_BUFFER));
					}
		        	ByteArrayOutputStream byte_out = new ByteArrayOutputStream();
		        	// Inflated in 64 KB chunks, so fetchFile receives the whole uncompressed
		        	// content at once.
		        	byte[] buf = new byte[65536];
		        	int read = 0;
		        	while((read = is.read(buf)) > 0)
		        	{
		        		byte_out.write(buf, 0, read);
		        	}
		        	fetchFile(byte_out.toByteArray());
		        	is.close();
		        	byte_out.close();
					
					return;
				}
				else
				{
					// When flags has no pack bit and no gzip bit, blob stays null and loading
					// continues with the font and asset paths below.
					if(blob != null)
					{
						fetchFile(blob);
						return;
					}
				}
			}
			
			try {
				// Names containing "/system/fonts/" are read straight from the file system instead
				// of from assets. A failure here is logged, and the asset path is tried next.
				if(name.indexOf("/system/fonts/")!=-1)
				{
					IntLog.d("MC_dev", "loadFile FONTS: " + name);
					File f = new File(name);
					
					InputStream is = null;
				    byte[] bytearray = null;
	
					is = new FileInputStream(f);
					int size0 = is.available();
					bytearray = new byte[size0];
					is.read(bytearray);
					
					IntLog.d("MC_dev", "loadFile FONTS: size " + size0);
					
					fetchFile(bytearray);
					is.close();
					return;
				}
			} catch (Exception ex) {
				IntLog.d("MC_dev", "loadFile: fail FONTS" + ex.toString());
			}
			
			// Last fallback: the file from the APK assets, read uncompressed. An IOException here,
			// such as a missing asset, is logged and fetchFile is not called.
			InputStream is = null;
            byte[] bytearray = null;
			is = SDLActivity.manager.open( name, AssetManager.ACCESS_BUFFER);
			bytearray = new byte[is.available()];
			is.read(bytearray);

			fetchFile(bytearray);
			
			is.close();
		} catch (IOException e) {
			Log.w("SDL", "loadFile: an error " + name);
			e.printStackTrace();
		}
	}
	
    /**
     * One registered pack file: its path, a read-only handle opened on first use, and the size of
     * the header in front of its data.
     */
    private static class BlobDescriptor
    {
    	public String name;
    	public RandomAccessFile file;
    	public int headerSize;
    	
    	BlobDescriptor(String name, int headerSize)
    	{
    		this.name = name;
    		this.file = null;
    		this.headerSize = headerSize;
    	}
    }

    /**
     * Two slots: index 0 for EXPANSION_MAIN_ID and index 1 for EXPANSION_PATCH_ID. The array is
     * created by the first registration.
     */
    private static BlobDescriptor[] blobs;
    
    /**
     * Registering again under the same ID replaces the descriptor. Any other ID is ignored without
     * an error.
     */
    public static void registerPackFile(String name, int ID, int headerSize)
    {
    	if(blobs == null)
    	{
    		blobs = new BlobDescriptor[2];
    	}
    	if(ID == EXPANSION_MAIN_ID || ID == EXPANSION_PATCH_ID)
    	{
    		blobs[ID - 1] = new BlobDescriptor(name, headerSize);
    	}
    }
    
    /**
     * Reads size bytes starting offset bytes into the data area of a registered pack. The file is
     * opened on first use and kept open for later reads. An ID without a registered descriptor
     * raises IOException, which loadFile treats like any other load failure.
     */
    public static byte[] fetchPackData(int offset, int size, int ID) throws IOException
    {
    	if(blobs != null)
    	{
    		if(ID == EXPANSION_MAIN_ID || ID == EXPANSION_PATCH_ID)
    		{
    			if(blobs[ID - 1] != null)
    			{
    				if(blobs[ID - 1].file == null)
    				{
    					blobs[ID - 1].file = new RandomAccessFile(blobs[ID - 1].name, "r");
    				}
    				// Data starts after the registered header plus 20 more bytes. Example:
    				// headerSize 100 and offset 4096 seek to byte 4216. readFully throws
    				// EOFException if fewer than size bytes remain.
    				byte[] data = new byte[size];
    				//next seek in file and fetch wanted data
    				blobs[ID - 1].file.seek(blobs[ID - 1].headerSize + 20 + offset);
    				blobs[ID - 1].file.readFully(data);
    				return data;
    			}
    		}
    	}
    	IntLog.e("RTK_blob", "fetchPackData() There is no resource file descriptor for type "+ID);
    	throw(new IOException());
    }
	
	/**
	 * Optional log sink. logString writes to it only once a stream has been assigned, encoding
	 * text with the platform default charset.
	 */
	public static FileOutputStream os;
	public static void logString(String string)
	{
		if(string != null && os != null)
		{
			byte[] bytearray = string.getBytes();
			try {
				os.write(bytearray);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Repeating-key XOR. Each character is XORed with the key character at i mod key length and
	 * cast to a byte, so only the low 8 bits survive. Example: with key "ab", source positions 0,
	 * 1, 2 use key characters a, b, a. An empty key throws ArithmeticException for any non-empty
	 * source.
	 */
	public static byte[] encrypt(String source, String encrypt_key) {
		byte[] encrypted = new byte[source.length()];
		for (int i = 0; i < source.length(); ++i)
		{
			encrypted[i] = (byte)(source.charAt(i) ^ encrypt_key.charAt(i % encrypt_key.length()));
		}
		return encrypted;
	}
	
	/**
	 * Byte-array form of the same XOR. Applying it twice with the same key gives back the input,
	 * since XOR cancels itself.
	 */
	public static byte[] encrypt(byte[] source, String encrypt_key) {
		byte[] encrypted = new byte[source.length];
		for (int i = 0; i < source.length; ++i)
		{
			encrypted[i] = (byte)(source[i] ^ encrypt_key.charAt(i % encrypt_key.length()));
		}
		return encrypted;
	}
	
	/**
	 * Standard padded Base64. Each pass packs three bytes into four 6-bit indexes. Missing bytes
	 * count as 0, and the padding switch then overwrites the characters they produced. Output
	 * length is 4 * ceil(n / 3). Example: 5 input bytes give 8 characters, and 5 % 3 = 2 turns
	 * only the last one into '='.
	 */
	public static String encode64(byte[] source)
	{
        int length = source.length;
        char result[] = new char[4 * ((length + 2) / 3)];
		
        int s = 0;
        int r = 0;
        byte byte0 = 0;	
        byte byte1 = 0;
        byte byte2 = 0;
		
        while (s < length) 
        {
            byte0 = s < length ? source[s++] : 0;
            byte1 = s < length ? source[s++] : 0;
            byte2 = s < length ? source[s++] : 0;
            result[r++] = ALPHABET[(byte0 >> 2) & 0x3F];
            // & 0xFF stops a negative byte's sign from spreading into the shifted bits before the
            // final six-bit mask.
            result[r++] = ALPHABET[((byte0 << 4) | ((byte1 & 0xFF) >> 4)) & 0x3F];
            result[r++] = ALPHABET[((byte1 << 2) | ((byte2 & 0xFF) >> 6)) & 0x3F];
            result[r++] = ALPHABET[byte2 & 0x3F];
        }
		
        switch (length % 3) 
        {
        case 1:
            result[--r] = '=';
            result[--r] = '=';
            break;
        case 2:
            result[--r] = '=';
            break;

        }
		
        return new String(result);
	}
	
	/**
	 * Returns a directory path ending in '/', or "" when none is available. A non-zero argument
	 * selects the app-specific directory on external storage; it must be mounted read-write and is
	 * created if missing. Zero selects the app-private files directory.
	 */
	public static String getStoragePath(int internal)
	{
		if (internal != 0)
		{
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				return "";
			}	
			File extDir = SDLActivity.mSingleton.getExternalFilesDir(null);
			if (extDir == null)
			{
				return "";
			}
			
			if (!extDir.exists())
			{
				IntLog.d("MC_dev", "creating external storage path");
				extDir.mkdirs();
			}
			String path = extDir.getAbsolutePath();
			return path + "/";
		}
		
		try
		{
			File file = SDLActivity.mSingleton.getFilesDir();
			String path = file.getAbsolutePath();
			return path + "/";
		}
		catch (Exception ex)
		{
			IntLog.d("MC_dev", "Exception on internal path");
			return "";
		}
	}
	
	/**
	 * Free space in whole megabytes: on external storage for a non-zero argument, or in the
	 * app-private files directory for zero. Example: 5,368,709,120 free bytes become 5120.
	 * Unmounted external storage and any exception give 0.
	 */
	public static int getStoragePathSpace(int internal)
	{		
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
		{
			return 1024; // 1GB
		}
		
		try
		{
			if (internal != 0)
			{
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					return 0;
				}					
				long free_space = Environment.getExternalStorageDirectory().getFreeSpace();
				free_space /= 1024;	
				free_space /= 1024;	
				return (int)free_space;
			}
			else
			{
				File file = SDLActivity.mSingleton.getFilesDir();
				long free_space = file.getFreeSpace();
				free_space /= 1024;	
				free_space /= 1024;	
				return (int)free_space;
			}		
		}
		catch (Exception ex)
		{
			IntLog.d("MC_dev", "getStoragePathSpace exception " + ex.toString());
			return 0;
		}
	}

	static protected boolean updatedAlreadyToday = false;
	static public int mUpdateNum = 0;
	public static void RestartGame()
	{
		SDLActivity.RestartGame();
	}

    public static boolean isDocumentExternalStorageExist() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static boolean isDocumentExternalStorageWritable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void OnItemBought(String offerID, int quantity, int transactionID, int platformhandle, String payload) {
        Integer.toString(quantity);
    }

    /**
     * Forwards a finished cloud test's ID and result code to the activity.
     */
    public static void CloudTestCompleted(int testID, int code) {
        SDLActivity.mSingleton.endedTest(testID, code);
    }

    /**
     * Runs on a new thread. It builds a query string from the secure Android ID, adds the stored
     * "MC_guid" from "MyCountry_guid" when present, appends info as given, and logs the result
     * together with eReq.
     */
    public static void sendFlurryRequest(final String eReq, final String info) {
        Thread flurryThread = (new Thread(new Runnable() {

            @Override
            public void run() {
                String req = "sid=" + Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
                    String GUID = prefs.getString("MC_guid", null);
                    if (GUID != null)
                        req += "&guid=" + GUID;
                } catch (Exception e) {
                }
                String feReq = "";
                try {
                    feReq = req + info;
                    IntLog.d("MC_dev", "Sending flurry event: [" + eReq + "] and data: " + info);
                    IntLog.d("MC_dev", "flurry final request: " + feReq);
                } catch (Exception e) {
                }
            }

        }));
        flurryThread.start();
    }

    public static void OnLoadingStart() {
        ReferralHelper.OnLoadingStart();
    }

    public static void OnLoadingComplete() {
        ReferralHelper.OnLoadingComplete();
    }

    public static void OnTutorialFinished2() {
        ReferralHelper.OnTutorialComplete();
    }

    /**
     * Runs when the splash video finishes. mVideoEnded is set first so that the deferred error
     * shown below takes jni_ShowErrorRestart's immediate path instead of being stored again. A
     * pending orientation is applied only if it is one of the four listed values. Flag 789 tells
     * native code the video is over.
     */
    public static void VideoEnded() {
        mVideoEnded = true;
        IntLog.d("MC_dev", "VideoEnded()");
        if ((mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) ||
                (mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ||
                (mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                (mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            SDLActivity.mSingleton.setRequestedOrientation(mPendingOrientation);
            mPendingOrientation = -2;
        }
        mcSetFlags(789, 1);

        // The deferred texts already received their defaults when they were stored, so they reach
        // the dialog unchanged.
        if (gPendingErrorMessage != null) {
            jni_ShowErrorRestart(gPendingErrorTitle, gPendingErrorMessage, gPendingErrorButtonText);
            gPendingErrorTitle = null;
            gPendingErrorMessage = null;
            gPendingErrorButtonText = null;
        }

        IntLog.d("MC_dev", "videoSplash: set to null");
        SDLActivity.videoSplash = null;
    }

    public static boolean jni_IsAndroidTV() {
        return SDLActivity.mSingleton.isAndroidTV();
    }

    /**
     * Stores 1 or 0 under "notif_enabled" in the "pushset" preferences file.
     */
    public static void SetNotificationEnabled(boolean isOn) {
        SetSetting_Int("notif_enabled", "pushset", isOn ? 1 : 0);
    }

    public static void jni_SetCurrentSocnet(String socnet) {
        ReferralHelper.SetCurrentSocnet(socnet);
    }

    public static void jni_TimerData(int type) {
        ReferralHelper.ReportLoadingTime(type);
    }

    public static void jni_ReportScreen(String params) {
        ReferralHelper.ReportScreen(params);
    }

    public static void jni_GetGoogleToken() {
        PlayServiceHelper.GetActiveProfileToken();
    }

    /**
     * "" when no FB interface exists. The expiration getter below returns 0 in the same case.
     */
    public static String jni_GetFBToken() {
        if (SDLActivity.mSingleton.mFB != null)
            return SDLActivity.mSingleton.mFB.GetToken();
        return "";
    }

    public static int jni_GetFBTokenExpiration() {
        if (SDLActivity.mSingleton.mFB != null)
            return SDLActivity.mSingleton.mFB.GetTokenExpires();
        return 0;
    }

    /**
     * Creates the directory and any missing parents under the app-private files directory. mkdirs
     * also returns false when the directory already exists, and that case is logged as a failure.
     */
    public static void jni_mkdir(String dir) {
        File filesDir = SDLActivity.mSingleton.getFilesDir();
        File dirFile = new File(filesDir, dir);
        if (dirFile.mkdirs())
            IntLog.d("MC_dev", "jni_mkdir created dir: " + dir);
        else
            IntLog.d("MC_dev", "jni_mkdir failed to create dir: " + dir);
    }

    /**
     * Sums the hashCode of every signing certificate, wrapping on int overflow. Any exception,
     * including a failed package lookup, gives 0.
     */
    public static int jni_GetSignature() {
        try {
            PackageInfo info = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), PackageManager.GET_SIGNATURES);
            int k = 0;
            Signature[] signatures = info.signatures;
            for (Signature signature : signatures) {
                k += signature.hashCode();
            }
            IntLog.d("MCdev", "My signature: " + k);
            return k;
        } catch (Exception e) {
        }
        return 0;
    }

    public static int jni_GetLicCode() {
        return InnoLicenseChecker.GetLicCode();
    }

    public static int jni_IsLicOK() {
        return InnoLicenseChecker.IsLicOK();
    }

    /**
     * Asks the package manager which installer installed the fixed package name given here. A null
     * answer becomes "none", and an exception, such as an unknown package, becomes "unknown".
     */
    public static String jni_GetInstallPackage() {
        try {
            String pname = SDLActivity.mSingleton.getPackageManager().getInstallerPackageName("com.elravo.crtd");
            if (pname == null)
                pname = "none";
            return pname;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Price string with currency for the SKU, as the active pay service reports it.
     */
    public static String jni_getDisp(String sku) {
        return GIServicesHelper.GetServices().GetPay().GetPriceWithCurrency(sku);
    }

    public static void jni_GetCallStack() {
        IntLog.d("MC_dev", "GetCallStack!!!: " + Log.getStackTraceString(new Exception()));
    }

    /**
     * Returns the application context rather than the activity, so it stays valid across activity
     * restarts.
     */
    public static Object jni_GetContext() {
        return SDLActivity.mSingleton.getApplicationContext();
    }

    public static String jni_GetNewGoogleID() {
        MCAccountManager mc = MCAccountManager.getInst();
        return mc.GetGoogleID();
    }

    public static void jni_GoogleSignIn() {
        MCAccountManager mc = MCAccountManager.getInst();
        mc.SignIn();
    }

    public static int jni_GoogleSigned() {
        MCAccountManager mc = MCAccountManager.getInst();
        return mc.IsSignedToGoogle();
    }

    public static void jni_GpgsReconnectClient() {
        PlayServiceHelper.ReconnectClient();
    }


    /**
     * Comes from the isTablet resource boolean, so the answer follows resource qualifiers rather
     * than a measurement made at runtime.
     */
    public static boolean jni_IsTablet() {
        return SDLActivity.mSingleton.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Writes the shared bitmap b as a PNG to test-screenshots/<name>.png on external storage. The
     * directory must already exist, or FileNotFoundException is logged. The quality value 90 has
     * no effect, since PNG is lossless.
     */
    public static void saveScreenshot(String name) {
        IntLog.d("TestRunner", "Taking screenshot");
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test-screenshots/" + name + ".png");
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 90, os);
            os.flush();
        } catch (FileNotFoundException e) {
            IntLog.d("TestRunner", "FileNotFoundException" + e);
        } catch (IOException e) {
            IntLog.d("TestRunner", "IOException" + e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                    IntLog.d("TestRunner", "Success");
                } catch (Exception e) {
                    IntLog.d("TestRunner", "Exception" + e);
                }
            }
        }
    }

    /**
     * The main method of the SDL thread    -    all C++ begins here
     */
    public void run() {
        // Start-up sequence on the engine thread. The environment is registered before the other
        // native calls, and mainInit is set before the listeners exist. The edit boxes and surface
        // are built on the UI thread while this thread waits. Payments are initialised before
        // nativeInit blocks for the life of the game.
        IntLog.d("MC_dev", Environment.getExternalStorageDirectory().getAbsolutePath());

        IntLog.d("MC_dev", "_init 1");

        // Runs before every other native call this method makes, including the ones inside
        // GrabLanguage.
        registerEnv(SDLActivity.mSingleton);

        IntLog.d("STM_dev", "Creating dump directory");

        // Creates <files>/dumps. mkdir does nothing when the directory exists, and failures are
        // only logged.
        try {
            String dumps = SDLActivity.mSingleton.getFilesDir().getAbsolutePath() + "/dumps";
            File dumpFolder = new File(dumps);
            dumpFolder.mkdir();
        } catch (Exception e) {
            IntLog.d("STM_dev", "Exception on dump directory creation");
        }

        // Set before GrabLanguage and the UI set-up, so text events reach native code from the
        // start. It is cleared when nativeInit returns or when start-up is abandoned.
        mainInit = true;

        IntLog.d("MC_dev", "1");
        GrabLanguage();
        DecimalFormatSymbols symb = new DecimalFormatSymbols(Locale.getDefault());
        // The locale's grouping separator is passed as its UTF-16 code, for example 44 for ','.
        mcSetThousandsDelimeter((int) symb.getGroupingSeparator());
        IntLog.d("MC_dev", "SDLMain.run() C++ mcSetThousandsDelimeter called");

        // handle delayed intents
        if (SDLActivity.delayedIntent != null) {

            // An intent that arrived before the engine was running is delivered now. It is then
            // cleared so it is handled only once.
            IntLog.d("MC_dev", "SDLMain.run() handling delayed intent " + SDLActivity.delayedIntent);
            mcNewIntent(SDLActivity.delayedIntent);
            SDLActivity.delayedIntent = null;
        }

        ConnectivityManager connManager = (ConnectivityManager) SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            try {
                // Reports the initial connection state; a null active network counts as offline. A
                // SecurityException, thrown when the network-state permission is missing, skips
                // the report.
                boolean isCon = !(connManager.getActiveNetworkInfo() == null);
                mcOnConnectionChanged(isCon);
            } catch (SecurityException exc) {
                IntLog.e("STM_dev", "SDLMain.run() cm.getActiveNetworkInfo has thrown a SecurityException " + exc.toString());
            }
        }


        // Logs the wall-clock time in hundredths of a second.
        IntLog.d("MC_dev", "--- Ended loading: " + new Timestamp((new Date()).getTime()).getTime() / 10);

        // Hands native code the asset manager it uses to read APK assets.
        RegisterAssetManager(SDLActivity.manager);

        // Both lists exist before the UI runnable below fills them. So a jni_Text_Create that runs
        // early finds them empty rather than null.
        editBoxFree = new ArrayList<Boolean>();
        editBoxes = new ArrayList<EditText>();

        // Posted to the UI thread and not waited for. The surface becomes the content view, and
        // the sixteen edit boxes are stacked above it, each in its own full-screen RelativeLayout.
        // Any exception is swallowed, leaving however many boxes had been added by then.
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SDLActivity.mSurface = new SDLSurface(SDLActivity.mSingleton.getApplication());
                    SDLActivity.mSingleton.setContentView(SDLActivity.mSurface);

                    SDLActivity.mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
                    SDLActivity.mSingleton.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // Immersive sticky full-screen mode needs API 19. Older versions keep the
                    // default system bars.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        SDLActivity.mSingleton.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        );

                    // Box i gets listener ID i + 1, which matches the NativeText ID that
                    // jni_Text_Create gives for slot i. Box IDs therefore run from 1 to 16.
                    for (int i = 0; i < 16; i++) {
                        RelativeLayout layout = new RelativeLayout(SDLActivity.mSingleton);
                        // ManagedEditText adds backspace reporting. The transparent background and
                        // small padding leave only the text over the game view, and every box
                        // starts hidden.
                        EditText edit = new ManagedEditText(SDLActivity.mSingleton);
                        edit.setText("");
                        edit.setInputType(InputType.TYPE_CLASS_TEXT);
                        edit.setSingleLine();
                        edit.setGravity(Gravity.CENTER);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            edit.setBackground(null);
                        } else {
                            edit.setBackgroundColor(0);
                        }
                        edit.setPadding(2, 2, 2, 2);
                        // NO_EXTRACT_UI keeps the keyboard from replacing the screen with a
                        // full-screen editor in landscape. ACTION_DONE gives the keyboard a Done
                        // key, which is handled below.
                        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                        edit.setVisibility(View.INVISIBLE);

                        edit.setOnFocusChangeListener((new OnFocusChangeListener() {
                            private int ID;

                            // setParams lets each anonymous listener keep its own ID, because the
                            // loop variable i cannot be captured directly.
                            private OnFocusChangeListener setParams(int id) {
                                this.ID = id;
                                return this;
                            }

                            // Focus changes go to native code as 1 or 0 with the box ID, and only
                            // while mainInit is set.
                            public void onFocusChange(View view, boolean focused) {
                                if (mainInit) {
                                    mcOnTextFocus(this.ID, focused == true ? 1 : 0);
                                }
                            }
                        }).setParams(i + 1));

                        edit.addTextChangedListener((new TextWatcher() {
                            private int ID;

                            private TextWatcher setParams(int id) {
                                this.ID = id;
                                return this;
                            }

                            public void afterTextChanged(Editable edit) {

                            }

                            public void beforeTextChanged(CharSequence s, int start, int
                                    count, int after) {

                            }

                            // Each change sends the whole current text, not just the changed part,
                            // once mainInit is set.
                            public void onTextChanged(CharSequence s, int start, int
                                    before, int count) {
                                if (mainInit) {
                                    mcOnTextChange(this.ID, s.toString());
                                }
                            }
                        }).setParams(i + 1)
                        );

                        edit.setOnEditorActionListener(new OnEditorActionListener() {
                            private EditText text;

                            private OnEditorActionListener setParams(EditText text) {
                                this.text = text;
                                return this;
                            }

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                // Done, or Enter reported as IME_NULL, hides the keyboard, submits
                                // the text, drops focus and re-applies immersive mode. Every other
                                // action is also consumed by returning true.
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                                    InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                    if (mainInit) {
                                        mcOnTextInput(text.getText().toString());
                                    }
                                    text.clearFocus();
                                    SDLActivity.RefixImmersive();
                                    return true;
                                }
                                return true;
                            }
                        }.setParams(edit));

                        layout.addView(edit);
                        // Each box gets its own full-screen layout on top of the content, so boxes
                        // can be placed independently with setX and setY.
                        SDLActivity.mSingleton.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                        editBoxFree.add(true);
                        editBoxes.add(edit);
                    }
                } catch (Exception e) {
                }
            }
        });

        IntLog.d("MC_dev", "Waiting for the surface to appear");

        // Wait until the surface exists or the activity starts being destroyed
        while (mSurfaceCreated == false && !isDestroying) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        // The activity began shutting down before a surface existed. Both flags are reset before
        // returning, and native start-up is skipped.
        if (isDestroying) {
            IntLog.d("MC_dev", "Aborted surface wait: destroying");
            mainInit = false;
            isDestroying = false;
            return;
        }

        IntLog.d("MC_dev", "Completed wait for the surface to appear");

        // Wraps an early service-initialisation failure in an unchecked exception, which ends this
        // thread.
        try {
            GIServicesHelper.EarlyInitIfNeeded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The listener only logs readiness and product events. Both purchase outcomes hide the
        // progress bar that payForItem shows.
        GIServicesHelper.GetServices().CreatePay().Init(SDLActivity.mSingleton, new GSPayListener() {
            @Override
            public void OnReadinessChanged(boolean ready) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnReadinessChanged: ready = " + ready);
            }

            @Override
            public void OnProductsAvailable(Set<String> SKUs) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnProductsAvailable: amount " + SKUs.size() + ": " + SKUs.toString());
            }

            @Override
            public void OnProductsFailed(GSPayFailReason reason, String errorMessage, Set<String> SKUs) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnProductsFailed: reason " + reason + ", full error info: " + errorMessage + ", cached SKUs amount: " + SKUs.size());
            }

            @Override
            public void OnUserSet(String userID, String marketplace) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnUserSet: user ID: " + userID + ", store: " + marketplace);
            }

            @Override
            public void OnPurchaseSucceeded(String SKU, int quantity, String receiptID, String payload, String requestID, String fullInfo) {
                SDLActivity.mSingleton.hideProgressBar();

                String store = GIServicesHelper.GetServices().GetPay().GetName();
                IntLog.d("MC_dev", "-------------------------------------");
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: SKU: " + SKU);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: requestID: " + requestID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: receiptID: " + receiptID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: payload: " + payload);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: quantity: " + quantity);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: full response: " + fullInfo);

                // Each successful purchase is stored with the current time in seconds. The payload
                // and full response are joined by ";JsonStart" so the stored record keeps both.
                PurchaseDatabase db = PurchaseDatabase.GetInstance(SDLActivity.mSingleton);
                db.insertOrder(receiptID, SKU, Consts.PurchaseState.PURCHASED, System.currentTimeMillis() / 1000L, payload + ";JsonStart" + fullInfo, fullInfo, "amazon");
                db.close();

                IntLog.d("MC_dev", "-------------------------------------");
            }

            @Override
            public void OnPurchaseFailed(GSPayFailReason reason, String SKU, String receiptID, String requestID, String payload, String fullErrorInfo) {
                SDLActivity.mSingleton.hideProgressBar();

                String store = GIServicesHelper.GetServices().GetPay().GetName();
                IntLog.d("MC_dev", "-------------------------------------");
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: SKU: " + SKU);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: reason: " + reason);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: requestID: " + requestID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: receiptID: " + receiptID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: payload: " + payload);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: full error info: " + fullErrorInfo);

                // A payload that parses lets native code cancel the exact request by its type and
                // code. Otherwise 0 and 0 are sent, so the request is still cancelled by SKU.
                DeveloperPayload dp = DeveloperPayload.ParsePayload(payload);
                if (dp.isValid) {
                    IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: " + SKU + " / " + dp.mType + " / " + dp.mCode);
                    SDLMain.mcCancelItemRequest(SKU, dp.mType, dp.mCode);
                } else {
                    IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: invalid payload, cancel anyway");
                    SDLMain.mcCancelItemRequest(SKU, 0, 0);
                }
                IntLog.d("MC_dev", "-------------------------------------");
            }
        });

        // For one particular store, a SKU prefix is registered with the pay service.
        if (GIServicesHelper.GetServices().GetPay().GetName().equals("Samsung"))
            GIServicesHelper.GetServices().GetPay().SetSKUExcessivePrefix("com.elravo.");

        // Called once Init has been given its listener above.
        GIServicesHelper.OnPayCreated();

        // The splash video is created on the UI thread, and the game surface is hidden while it
        // plays.
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                IntLog.d("MC_dev", "videoSplash: created");
                SDLActivity.videoSplash = new ShowVideoSplash(SDLActivity.mSingleton);
                SDLActivity.mSurface.setVisibility(View.GONE);
            }
        });

        (new Thread(new Runnable() {
            // Helper thread. It polls every 10 ms until VideoEnded sets mVideoEnded, then on the
            // UI thread makes the surface visible and sends flag 1432.
            public void run() {
                // Wait for the video to be finished
                while (mVideoEnded == false) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    public void run() {
                        SDLActivity.mSurface.setVisibility(View.VISIBLE);
                        mcSetFlags(1432, 1);
                    }
                });
            }
        })).start();

        // Without the GET_ACCOUNTS permission the engine starts with social network 5, otherwise
        // with 3.
        if (ContextCompat.checkSelfPermission(SDLActivity.mSingleton, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
            IntLog.d("bodev", "--- Playing with offline socnet");
            setPlatformSocnet(5);
        } else {
            IntLog.d("bodev", "--- Playing with google socnet");
            setPlatformSocnet(3);
        }
        // Start our main C++ loop
        IntLog.d("MC_dev", "SDLMain.run() Calling C++ init");
        // Blocks for the whole game. When the native loop returns, mainInit is cleared so no
        // further text events reach native code, and the activity is finished.
        SDLActivity.nativeInit();
        mainInit = false;
        IntLog.d("MC_dev", "SDLMain.run() C++ thread terminated, calling exit()");
        // Stop our application
        SDLActivity.mSingleton.finish();
    }

    public static String jni_getPrice(final String sku)
    {
        GSPay pay = GIServicesHelper.GetServices().GetPay();
        return pay.GetPriceAsString(sku);
    }

    public static String jni_getCurrencyCode(final String sku)
    {
        GSPay pay = GIServicesHelper.GetServices().GetPay();
        return pay.GetCurrencyCode(sku);
    }

    public static void jni_registerSKU(final String sku)
    {
        GIServicesHelper.GetServices().GetPay().RegisterProduct(sku);
    }

    /**
     * Querying needs the pay service to be ready. If it is not, a background thread checks once a
     * second, with no time limit, and queries as soon as it becomes ready. The caller never
     * blocks.
     */
    public static void jni_querySKU()
    {
        final GSPay pay = GIServicesHelper.GetServices().GetPay();
        if (!pay.IsReady())
        {
            new Thread(()->{
                while (!pay.IsReady())
                {
                    try {
                        IntLog.d("MC_dev", "GIPay" + pay.GetName() + " [main app]: querySKU: waiting for GIPay one more second to be ready in order to query registered products...");
                        Thread.sleep(1000);
                    } catch (Exception ex) {
                        IntLog.d("MC_dev", "GIPay" + pay.GetName() + " [main app]: querySKU: exception during sleep: " + ex.getLocalizedMessage());
                    }
                }
                pay.QueryRegisteredProducts();
            }).start();
        } else
        {
            pay.QueryRegisteredProducts();
        }
    }

    /**
     * The argument is looked up as an installed package name. Returns 1 if the package manager
     * knows it, 0 on NameNotFoundException or any other error.
     */
    public static int jni_SchemeExists(String scheme){
        try {

            IntLog.d("SCHEMES", "Checking scheme: " + scheme);

            SDLActivity.mSingleton.getPackageManager().getPackageInfo(scheme,0);

            IntLog.d("SCHEMES", "Found scheme: " + scheme);
            return 1;
        } catch (Exception ex)
        {
            IntLog.d("SCHEMES", "No scheme: " + scheme);
            return 0;
        }
    }

    /**
     * Both render-context helpers act on SDLActivity.mSurface, so the surface must already exist
     * when native code calls them.
     */
    public static void jni_TryToRestore()
    {
        SDLActivity.mSurface.Restore();
    }

    public static boolean jni_IsValidRenderContext()
    {
        return SDLActivity.mSurface.HasActiveContext();
    }

    /**
     * 1 only if some activity resolves a VIEW intent for the URL and is exported. When none
     * resolves, the null info throws inside the try and the result stays 0.
     */
    public static int jni_IsAppAvailableForUrl(String link)
    {
        int ret = 0;

        try {
            Uri uri = Uri.parse(link);
            Intent view = new Intent(Intent.ACTION_VIEW,uri);
            ActivityInfo info = view.resolveActivityInfo(SDLActivity.mSingleton.getPackageManager(), 0);
            if (info.exported)
                ret = 1;
        }
        catch (Exception ex)
        {
            ret = 0;
        }
        return ret;
    }

    public static void jni_getCustomFBID()
    {
        if (SDLActivity.mSingleton.mFB != null)
        {
            SDLActivity.mSingleton.mFB.RequestUserID();
        }
    }

    // shows connection error with retry
    public static void jni_ShowConnectionErrorRetry()
    {
        SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_CONNECTION_PROBLEM, "");
    }
    // shows connection error with restart
    public static void jni_ShowConnectionErrorRestart()
    {
        SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_CONNECTION_PROBLEM_RESTART, "");
    }

    /**
     * Empty parts are replaced with defaults. While the splash video plays, the dialog is held in
     * the pending fields, and a later call before it ends overwrites them. After the video, the
     * parts go to the activity joined by '|', for example "Error|Unexpected error occured|Reload".
     */
    public static void jni_ShowErrorRestart(String header, String message, String buttontext)
    {
        if (header.length() == 0)
        {
            header = "Error";
        }
        if (message.length() == 0)
        {
            message = "Unexpected error occured";
        }
        if (buttontext.length() == 0)
        {
            buttontext = "Reload";
        }
        if (!mVideoEnded)
        {
            gPendingErrorTitle = header;
            gPendingErrorMessage = message;
            gPendingErrorButtonText = buttontext;
        } else
        {
            SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_ERROR_RESTART, header + "|" + message + "|" + buttontext);
        }
    }

    /**
     * Only the message, prompt and button get defaults; an empty header is sent as it is. The four
     * parts are joined by '|' into one command argument.
     */
    public static void jni_ShowUpdateWindow(String header, String message, String prompt, String updateButton)
    {
        if (message.length() == 0)
            message = "Update is avalable";
        if (prompt.length() == 0)
            prompt = "Please update game to continue";
        if (updateButton.length() == 0)
            updateButton = "Update";

        SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_UPDATE_WIN, header + "|" + message + "|" + prompt + "|" + updateButton);
    }
    
	/**
	 * Shows a modal dialog on the UI thread that Back and outside touches cannot dismiss, so a
	 * button is the only way out. The four strings are copied into finals so the runnable can
	 * capture them.
	 */
	public static void jni_ShowAlertDialog(String header, String message, String positivebutton, String negativebutton)
	{
		final String title = header;
		final String text = message;
		final String button = positivebutton;
		final String button2 = negativebutton;
		
		SDLActivity.mSingleton.runOnUiThread(new Runnable(){
			public void run()
			{
				AlertDialog builder = new AlertDialog.Builder(SDLActivity.mSingleton).create();
				
				builder.setTitle(title);
                builder.setMessage(text);
				builder.setCancelable(false);
				builder.setCanceledOnTouchOutside(false);	
				// The positive button reports 1 to native code through onAlertDialogButton.
				builder.setButton(DialogInterface.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int id) {
	    	        	onAlertDialogButton(1);
	    	        }
                });
				// The negative button is added only for non-empty text and reports 0.
				if (!button2.isEmpty())
				{
                    builder.setButton(DialogInterface.BUTTON_NEGATIVE, button2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onAlertDialogButton(0);
                    }
                });
                }
                builder.setIcon(R.drawable.icon);
				
	    	    builder.show();
			}
		});
	}
	
	public static void jni_LoginToTwitter(int requestid)
	{
        TwitFabric.Login(SDLActivity.mSingleton, null);
	}

    public static void jni_LogoutFromTwitter()
    {
        TwitFabric.Logout();
    }
	
    // FB API usage
    public static void jni_LogoutFromFB(int requestid)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.Logout(requestid);
    }

	/**
	 * ui 1 requests interactive login; any other value is passed on as false.
	 */
	public static void jni_LoginToFB(int ui, String permissions)
	{
        IntLog.d("MC_dev", "jni_LoginToFB: FB authorize and login: ui " + ui + " permissions " + permissions);
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.Login(ui==1, permissions);
	}

    /**
     * params is a URL-style parameter string that is turned into a Bundle. Only the two dialog
     * types listed are recognised, and any other type is ignored. Everything is ignored when mFB
     * is null.
     */
    public static void jni_FBMakeDialog(String type, String params, int requestid)
    {
        if (SDLActivity.mSingleton.mFB != null)
        {
            Bundle properties = SDLActivity.GetBundleFromURL(params);
            if (type.equals("MakeDialogFeed"))
            {
                SDLActivity.mSingleton.mFB.ShowFeedDialog(properties, requestid);
            }
            else if (type.equals("MakeDialog"))
            {
                SDLActivity.mSingleton.mFB.ShowRequestDialog(properties, requestid);
            }
        }
    }

    public static void jni_FBReauthWithPermission(String permission)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.ReauthWithPermission(permission);
    }

    public static boolean jni_FB_CanShareToMessenger()
    {
        boolean ret = false;
        if (SDLActivity.mSingleton.mFB != null)
            ret = SDLActivity.mSingleton.mFB.CanShareToMessenger();
        return ret;
    }

    public static void jni_FB_ShareLinkToMessenger(String title, String link)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.ShareLinkToMessenger(link, title);
    }

    public static boolean jni_FB_CanShareToFacebook()
    {
        boolean ret = false;
        if (SDLActivity.mSingleton.mFB != null)
            ret = SDLActivity.mSingleton.mFB.CanShareToFacebook();
        return ret;
    }

    public static void jni_FB_ShareLinkToFacebook(String link, int requestid)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.ShareLinkToFacebook(link, requestid);
    }

    /**
     * Unlike the FB calls above, these three report a failure to native code when no FB interface
     * exists, so every request ID still gets a result.
     */
    public static void jni_FB_LaunchFriendFinder(int requestId)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.LaunchFriendFinder(requestId);
        else
            mcFacebookFriendFinderResult(requestId, false, "FB interface wasn't created");
    }

    /**
     * Bitmap used by image uploads and by "me/photos" requests; it must be set before those calls.
     */
    public static Bitmap photoBitmap;
    /**
     * isTexturePointer 1 is passed on as true, and any other value as false.
     */
    public static void jni_FB_UploadGamingImage(String message, int requestid, int isTexturePointer)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.UploadGamingImage(message, photoBitmap, isTexturePointer==1, requestid);
        else
            mcFacebookUploadGamingImageResult(requestid, false, "FB interface wasn't created");
    }

    public static void jni_FB_UploadGamingVideo(String videoPath, String title, int requestid)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.UploadGamingVideo(title, videoPath, requestid);
        else
            mcFacebookUploadGamingVideoResult(requestid, false, "FB interface wasn't created");
    }

    // twitter part
    public static void jni_TWTweet(String status, String media, String callback, int requestid)
    {
        IntLog.d("twit", "jni_TWTweet");
        TwitFabric.Tweet(status, media, callback, requestid);
    }

    public static void jni_TWFavorite(String status_id, int requestid)
    {
        IntLog.d("twit", "jni_TWFavorite");
        TwitFabric.Favorite(status_id, requestid);
    }

    public static void jni_TWUnFavorite(String status_id, int requestid)
    {
        IntLog.d("twit", "jni_TWUnFavorite");
        TwitFabric.UnFavorite(status_id, requestid);
    }

    public static void jni_TWRetweet(String status_id, int requestid)
    {
        IntLog.d("twit", "jni_TWRetweet");
        TwitFabric.Retweet(status_id, requestid);
    }

    public static void jni_TWSearch(String query, int requestid)
    {
        IntLog.d("twit", "jni_TWSearch");
        TwitFabric.Search(query, requestid);
    }

    public static void jni_TWGetFavorites(int requestid)
    {
        IntLog.d("twit", "jni_TWGetFavorites");
        TwitFabric.GetFavorites(requestid);
    }

    public static void jni_TWGetUserTimeline(int requestid)
    {
        IntLog.d("twit", "jni_TWGetUserTimeline");
        TwitFabric.GetUserTimeline(requestid);
    }

    public static void jni_TWFollow(String screen_name, String userId, int requestid)
    {
        IntLog.d("twit", "jni_TWFollow with name: " + screen_name + ", follow: " + userId);
        TwitFabric.Follow(screen_name, userId, requestid);
    }

    public static void jni_TWUnFollow(String userId, int requestid)
    {
        IntLog.d("twit", "jni_TWUnFollow with name: " + userId);
        TwitFabric.UnFollow(userId, requestid);
    }

    public static void jni_TWGetMentionTimeline(int requestid)
    {
        IntLog.d("twit", "jni_TWGetMentionTimeline");
        TwitFabric.GetMentionsTimeline(requestid);
    }

    public static void jni_TWPostInstallCard(String first, String second, byte[] image, int image_length, int requestId)
    {
        IntLog.d("MC_dev", "jni_TWPostInstallCard called");
        IntLog.d("MC_dev", "status: " + first + ", id: " + second + ", len: " + image_length + ", requestid: " + requestId);
        TwitFabric.PostInstallCard(first, second, image, requestId);
    }

    public static void jni_TWPostScreenshot(String status, String id, byte[] image, int image_length, int requestId)
    {
        IntLog.d("MC_dev", "jni_TWPostScreenshot called");
        IntLog.d("MC_dev", "status: " + status + ", id: " + id + ", len: " + image_length + ", requestid: " + requestId);
        TwitFabric.PostScreenshot(status, id, image, requestId);
    }

    public static void jni_ShowToSPP(String language, String tempUrl, int type)
    {
        IntLog.d("MC_dev", "jni_ShowToSPP called");

        if (type == 0)
            SDLActivity.mToSPPUrl = "file:///android_asset/tos_" + language + ".html";
        else
            SDLActivity.mToSPPUrl = "file:///android_asset/pp_" + language + ".html";

        SDLActivity.mSingleton.sendCommand(SDLActivity.COMMAND_SHOW_TOSPP, "");
    }

	/**
	 * The "me/photos" path goes to the photo upload using photoBitmap. Every other path becomes a
	 * generic API call, with the URL-style params turned into a Bundle. When mFB is null nothing
	 * happens and no result is reported.
	 */
	public static void jni_FBMakeRequest(String path, String params, String method, int requestid)
	{
        if (SDLActivity.mSingleton.mFB != null) {
            IntLog.d("FB_inteface", "jni_FBMakeRequest: " + path + " params: " + params + " method: " + method);
            Bundle parameters = SDLActivity.GetBundleFromURL(params);

            if (path.equals("me/photos")) {
                SDLActivity.mSingleton.mFB.PublishPhoto(photoBitmap, parameters, requestid);
            } else {
                SDLActivity.mSingleton.mFB.MakeAPICall(path, parameters, method, requestid);
            }
        }
	}

    /**
     * 1 only when the FB interface exists and reports a logged-in user.
     */
    public static int jni_IsConnectedToFB()
    {
        int ret = 0;
        if (SDLActivity.mSingleton.mFB != null)
        {
            if (SDLActivity.mSingleton.mFB.IsLoggedIn())
                ret = 1;
        }

        return ret;
    }

    /**
     * back 0 maps to false, and any other value to true.
     */
    public static void jni_Logging(String tag, String param1, String param2, int param3, int back)
    {
        GlobalLog.Log(tag, param1, param2, param3, back==0?false:true);
    }

    public static void jni_AddIgnoredLogParam(String param)
    {
        GlobalLog.AddIgnoredParam(param);
    }

	/**
	 * 1 only when TwitFabric reports exactly 1.
	 */
	public static int jni_IsConnectedToTwitter()
	{
        int ret = 0;
        if (TwitFabric.IsConnected() == 1)
            ret = 1;
		return ret;
	}

    public static void jni_SetLogLevel(String level)
    {
        IntLog.SetLogLevel(level);
    }
	
	// opens url in external app
	public static void jni_OpenURL(String url)
	{
		// An empty URL is ignored. Otherwise a VIEW intent opens it, and a failure, such as no app
		// able to handle it, is only logged.
		if (!url.equals(""))
		{
			try
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				SDLActivity.mSingleton.startActivity(i);
			}
			catch (Exception ex)
			{
				IntLog.d("MC_dev", "Exception on open: " + ex);
			}
		} 
	}

    public static void jni_OnGameAuthorized()
    {
        ReferralHelper.OnGameAuthorized();
    }
    public static void jni_HelpShift_OpenSupport(String message)
    {
        // The HelpShift wrappers from here on do nothing while HelpShift is unavailable, and the
        // notification count then stays 0.
        if (HelpShift.Available())
        {
            HelpShift.ShowSupport(message);
        }
    }

    public static void jni_HelpShift_FAQ()
    {
        if (HelpShift.Available())
        {
            HelpShift.ShowFaq();
        }
    }

    public static void jni_HelpShift_OpenSingleFaq(int index)
    {
        if (HelpShift.Available())
        {
            HelpShift.OpenSingleFaq(index);
        }
    }

    public static void jni_HelpShift_OpenFaqSection(int index)
    {
        if (HelpShift.Available())
        {
            HelpShift.OpenFaqSection(index);
        }
    }

    public static void jni_HelpShift_SetLanguage(String language)
    {
        if (HelpShift.Available())
        {
            HelpShift.SetLanguage(language);
        }
    }

    public static void jni_HelpShift_ClearMetaData()
    {
        if (HelpShift.Available())
        {
            HelpShift.ClearMetaData();
        }
    }

    public static void jni_HelpShift_AddMetaData(String key, String value)
    {
        if (HelpShift.Available())
        {
            HelpShift.AddMetaData(key, value);
        }
    }

    public static void jni_HelpShift_AddMetaDataTag(String tag)
    {
        if (HelpShift.Available())
        {
            HelpShift.AddMetaDataTag(tag);
        }
    }

    public static void jni_HelpShift_AddCustomData(String key, String label, String value)
    {
        if (HelpShift.Available())
        {
            HelpShift.AddCustomData(key, label, value);
        }
    }

    public static int jni_HelpShift_GetNotificationCount()
    {
        int ret = 0;

        if (HelpShift.Available())
        {
            ret = HelpShift.GetNotificationCount();
        }

        return ret;
    }

    // recording
    public static int jni_Recording_IsAvailable()
    {
        return (PlayServiceHelper.IsRecordingAvailable())?1:0;
    }

    public static int jni_Recording_IsRecording()
    {
        return (PlayServiceHelper.IsRecording())?1:0;
    }

    public static void jni_Recording_Start()
    {
        PlayServiceHelper.StartRecording();
    }

    /**
     * The intent is built on the calling thread and handed to the UI-thread runnable through
     * setParams. The chooser titled "Share via" lets the user pick the target app.
     */
    public static void jni_ShareLink(String link, String caption)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, caption);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, link);

        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            private Intent intent;

            public void run() {
                SDLActivity.mSingleton.startActivity(Intent.createChooser(intent, "Share via"));
            }

            public Runnable setParams(Intent intent) {
                this.intent = intent;
                return this;
            }
        }.setParams(intent));
    }

    /**
     * Sets a flag on the activity; this file never reads it.
     */
    public static void jni_SetProcessPayments(boolean value)
    {
        SDLActivity.processPayments = value;
    }
    
    /**
     * Turns a whole preferences file into key=value pairs joined by '|', for example "a=1|b=true".
     * An empty name reads "MyCountry_flags". Values are converted with toString, and the pairs
     * follow the map's iteration order.
     */
    public static String jni_getAllPrefsAsString(String prefs_name)
    {
    	String ret = "";
    	SharedPreferences p;
    	if (prefs_name.length() == 0)
    		p = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
    	else
    		p = SDLActivity.mSingleton.getSharedPreferences(prefs_name, Context.MODE_PRIVATE);

    	Map<String, ?> prefs = p.getAll();
    	for (Map.Entry<String, ?> entry : prefs.entrySet()) 
    	{
    		// A separator goes before every pair except the first.
    		if (!ret.equals(""))
    		{
    			ret += "|";
    		}
    		ret += entry.getKey() + "=" + entry.getValue().toString();
    	}
    	
    	
    	return ret;
    }
    
    /**
     * An empty file name reads the activity's own private preferences, not "MyCountry_flags" as
     * jni_getAllPrefsAsString does. A missing key gives "".
     */
    public static String jni_getSharedPrefsString(String prefname, String key)
    {
    	String ret = "";
    	SharedPreferences pref;
    	if (prefname.length() == 0)
    		pref = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
    	else
    		pref = SDLActivity.mSingleton.getSharedPreferences(prefname, Context.MODE_PRIVATE);

		ret = pref.getString(key, "");
    	return ret;
    }
    
    /**
     * The DPI is multiplied by 10000 so its fractional part survives in an int, for example 320.5
     * becomes 3205000. Failure gives 0; jni_getYDPI works the same way.
     */
    public static int jni_getXDPI()
    {
    	int ret = 0;
    	
    	try {
    		DisplayMetrics m = new DisplayMetrics();
    		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(m);
    		ret = (int) (m.xdpi*10000);
    	} catch (Exception ex) {
    		
    	}
    	return ret;
    }
    
    public static int jni_getYDPI()
    {
    	int ret = 0;
    	
    	try {
    		DisplayMetrics m = new DisplayMetrics();
    		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(m);
    		ret = (int) (m.ydpi*10000);
    	} catch (Exception ex) {
    		
    	}
    	return ret;
    }
    
    public static int jni_getDensityDPI()
    {
    	int ret = 0;

    	try {
    		DisplayMetrics m = new DisplayMetrics();
    		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(m);
    		ret = m.densityDpi;
    	} catch (Exception ex) {
    		
    	}
    	return ret;
    }
    
    /**
     * Density as a percentage, for example 2.75 becomes 275; any further digits are truncated.
     */
    public static int jni_getDensityPercent()
    {
    	int ret = 0;
    	
    	try {
    		DisplayMetrics m = new DisplayMetrics();
    		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(m);
    		ret = (int)(m.density*100);
    	} catch (Exception ex) {
    		
    	}
    	return ret;
    }
    
    /**
     * Secure Android ID read from the system settings.
     */
    public static String jni_getSID()
    {
    	String ret = "";
    	
    	ret = android.provider.Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    	
    	return ret;
    }
    
    public static String jni_getBundleName()
    {
    	String ret = SDLActivity.mSingleton.getPackageName();
    	return ret;
    }
    
    /**
     * versionCode as a decimal string, or "" if the package lookup fails.
     */
    public static String jni_getBundleVersionCode()
    {
    	String ret = "";
    	
    	try {
    		ret = new Integer(SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionCode).toString();
    	}
    	catch (Exception ex)
    	{
    		ret = "";
    	}
    	
    	return ret;
    }
    
    public static String jni_getBundleVersion()
    {
    	String ret = "";
    	try {
    		ret = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0).versionName;
    	}
    	catch (Exception ex)
    	{
    		ret = "";
    	}
    	
    	return ret;
    }

    /**
     * IMEI from the telephony service, or "" when the call throws, for example when the
     * phone-state permission is missing.
     */
    public static String jni_getIMEI()
    {
        String ret = "";
        try
        {
			String imei;

			TelephonyManager telephonyManager = (TelephonyManager) SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();

			ret = imei;
		} catch (Exception e) {
			e.printStackTrace();
		}
        
    	return ret;
    }
        
    /**
     * "" when Wi-Fi information or its MAC is unavailable, or when any exception occurs.
     */
    public static String jni_getMac()
    {
	    String macAddress = "";

		try
		{
			final WifiManager manager = (WifiManager) SDLActivity.mSingleton.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo info = manager.getConnectionInfo();

			if (info != null && info.getMacAddress() != null)
				macAddress = info.getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return macAddress;
    }

	public static String jni_getIPAddress()
	{
		String ip = "0.0.0.0";
		
		try
		{
			final WifiManager manager = (WifiManager) SDLActivity.mSingleton.getSystemService(Context.WIFI_SERVICE);
			final WifiInfo info = manager.getConnectionInfo();

			if (info != null)
			{
				int ipAddress = info.getIpAddress();
				ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "." + (ipAddress >> 16 & 0xff) + "." + (ipAddress >> 24 & 0xff);
			}
			else
				ip = "0.0.0.0";
			
			if (ip.equals("0.0.0.0"))
			{
				Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
				
                while(networkInterfaces.hasMoreElements()) 
                {     
                    NetworkInterface networkInterface = networkInterfaces.nextElement();    
                    Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();     
                    while(inetAddresses.hasMoreElements()) 
                    {     
                        InetAddress inetAddress = inetAddresses.nextElement();     
                        if(!inetAddress.isLoopbackAddress()) 
                        {
                            if(inetAddress instanceof InetAddress) 
                            {
                                ip = inetAddress.getHostAddress();
                            }
                        }     
                    }     
                } 
			}


			
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return ip;
	}

    public static String jni_getBoard()
    {
        return Build.BOARD;
    }

    public static String jni_getBrand()
    {
        return Build.BRAND;
    }

    public static String jni_getCPUAbi()
    {
        return Build.CPU_ABI;
    }

    public static String jni_getFingerPrint()
    {
        return Build.FINGERPRINT;
    }

    /**
     * Value of "referrer" in "Referrer_settings", or "" if it is missing or reading fails.
     */
    public static String jni_getRef()
    {

        String s = "";

        try
        {
            SharedPreferences pref = SDLActivity.mSingleton.getSharedPreferences("Referrer_settings", Context.MODE_PRIVATE);
            s = pref.getString("referrer", "");
        }catch (Exception e){};
        return s;
    }

    public static String jni_getRef2()
    {

        String s = "";

        try
        {
            s= EventCall.GetRef();
        }catch (Exception e){};
        return s;
    }

    /**
     * Lower-case hex SHA-1 of the MAC string's default-charset bytes, always 40 characters. An
     * empty MAC gives "".
     */
    public static String jni_getMacHash()
    {
        String result = "";
        String mac = jni_getMac();

        try
        {
            if (mac.length()>0)
            {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                StringBuilder sb = new StringBuilder(mac);
                byte[] data = md.digest(sb.toString().getBytes());

                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // leaving a zero-padded pair. Example: byte 0x0A becomes "10a", then "0a".
                for (int i = 0; i < data.length; i++)
                    result += Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch(Exception e){}

        return result;
    }

    /**
     * Builds one '&'-separated key=value string: board, brand, ABI, screen size, x and y DPI,
     * referral ID and the current time in milliseconds. The last field is a fixed literal.
     */
    public static String jni_getDeviceRegInfo() {

        try{
            TelephonyManager tm = (TelephonyManager) SDLActivity.mSingleton.getSystemService(SDLActivity.mSingleton.TELEPHONY_SERVICE);
            tm.getDeviceId();

        }catch(Exception e){
            e.printStackTrace();
        }

        android.util.DisplayMetrics displaymetrics = new android.util.DisplayMetrics();
        SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        float xdpi = displaymetrics.xdpi;
        float ydpi = displaymetrics.ydpi;


        int screenWidth =SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight =SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getHeight();

        java.util.Date now = new java.util.Date();

        return    "BOARD=" +android.os.Build.BOARD + "&" +
                "BRAND=" +android.os.Build.BRAND + "&" +
                "CPU_ABI=" +android.os.Build.CPU_ABI + "&" +

                "DISPLAY=" +screenWidth+"x"+screenHeight+ "&" +
                "FINGERPRINT=" +android.os.Build.FINGERPRINT+ "&" +

                "xdpi=" +xdpi+ "&" +
                "ydpi=" +ydpi+ "&" +
                "referral_id="+EventCall.GetRef() + "&"+
                "referral_timestamp="+now.getTime()+"&"+

                "IMEI=zzz3";
    }

    public static String jni_getDeviceVersion(){
        return android.os.Build.VERSION.RELEASE;
    }
    public static String jni_getDeviceName(){
        return android.os.Build.DEVICE;
    }
    public static String jni_getDeviceProduct(){
        return android.os.Build.PRODUCT;
    }
    public static String jni_getDeviceModel(){
        return android.os.Build.MODEL;
    }
    public static String jni_getDeviceManufacturer(){
        return android.os.Build.MANUFACTURER;
    }
    /**
     * Language plus country, for example "en_US" or "zh-Hant_TW". An empty country leaves a
     * trailing underscore, as in "en_".
     */
    public static String jni_getCurrentLocaleInfo() {

        String la="";
        try{
            la = Locale.getDefault().getLanguage();
            if (la.equals("zh") ) {
                String add = "-Hans";
                if (Locale.getDefault().getCountry().equals("TW"))add="-Hant";
                la = la + add;
            }

            la+="_"+Locale.getDefault().getCountry();


            IntLog.d("MC_Dev","jni_getCurrentLocaleInfo getlanguage"+la);
        } catch(Exception e){
            la = "";
        }
        return la;

    }


    /**
     * Language only, with the same Chinese script suffix as GrabLanguage, so native code sees the
     * code that chose the UI language.
     */
    public static String jni_getCurrentLocale()
    {

        String la="";
        try {
            IntLog.d("MC_dev","Locale: getting locale");

            la = Locale.getDefault().getLanguage();
            IntLog.d("MC_dev","Locale: got locale "+la);

            String splitted[] = la.split("\\_");
            la = splitted[0];
            if (la.equals("zh")) {
                String add = "-Hans";
                if (Locale.getDefault().getCountry().equals("TW"))add="-Hant";
                la=la+add;
            }
            IntLog.d("MC_Dev","jni_getCurrentLocale getlanguage "+la);

        } catch(Exception e){
            return "";
        }
        return la;
    }

    public static String jni_getCountry()
    {
        String country="";
        try {

            IntLog.d("MC_Dev","Got country code"+ Locale.getDefault().getCountry());

            return Locale.getDefault().getCountry();


        } catch(Exception e){}
        return country;
    }

    /**
     * Same result as jni_getCurrentLocale, without the underscore split.
     */
    public static String jni_getLanguageName(){
        String la="";
        try {

            la = Locale.getDefault().getLanguage();

            if (la.equals("zh") ) {
                String add = "-Hans";
                if (Locale.getDefault().getCountry().equals("TW"))add="-Hant";
                la = la + add;
            }

            IntLog.d("MC_Dev","jni_getLanguageName getlanguage "+la);

        } catch (Exception e) {
            return "";
        }
        return la;
    }

    /**
     * Offset of the calendar time zone from UTC, in seconds, at the current instant, including
     * daylight saving. Example: +3 hours is 10,800,000 ms, returned as 10800.
     */
    public static int jni_getTimeZoneOffset() {
        try {
            Date date = new Date();
            long offset = getTimeZone().getOffset(date.getTime());
            return (int) offset / 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String jni_getReferral(){
        try {
            return EventCall.GetRef();
        } catch (Exception e) {
            return "";
        }
    }
    public static String jni_GetGoogleID() {
        return AccountHelper.GetPrefferedGoogleAccountID(true);
    }

    public static String jni_getEmails() {
        try {
            return AccountHelper.GetEmails();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Current push token held by ReferralHelper. It may be null if no token has been received.
     */
    public static String jni_getPushID(){
        try {
            String apid = ReferralHelper.mCurrentPushToken;
            IntLog.d("REF", "Got APID: " + apid);
            return apid;
        } catch (Exception e) {
            IntLog.d("REF", "Failed to get apid");
            return "";
        }
    }


    /**
     * Linear search of the live records by ID. Returns null when the list was never created or the
     * ID has been destroyed.
     */
    private static  NativeText findNativeText(int ID){
        if (nativeTexts==null)return null;

        for (int i = 0; i<nativeTexts.size();i++){
            if (nativeTexts.get(i).ID==ID)return nativeTexts.get(i);
        }
        return null;
    }

    /**
     * Claims the first free pooled box, records it under its 1-based slot number, and posts a UI
     * update that shows it. The box is set to single-line unless multiline is non-zero. If no box
     * is free, the record is still added and marked visible, its ID stays 0, and 0 is returned; an
     * exception also returns 0.
     */
    public static int jni_Text_Create(int multiline){

        try {
            if (nativeTexts==null)nativeTexts = new ArrayList<NativeText>();

            NativeText nt = new NativeText();

            for (int i = 0; i < editBoxFree.size(); i++) {
                if (editBoxFree.get(i)) {
                    editBoxFree.set(i, false);
                    nt.ID = i + 1;
                    nt.editText = editBoxes.get(i);

                    Runnable r = new Runnable() {

                        private int index, multiline;

                        @Override
                        public void run() {

                            try {
                                editBoxes.get(index).setVisibility(View.VISIBLE);
                                editBoxes.get(index).setSingleLine(multiline == 0);
                            } catch (Exception ex) {
                                IntLog.e("STM_dev", "jni_Text_Create: ui " + ex);
                            }
                        }

                        public Runnable setParams(int i, int multiline) {
                            this.index = i;
                            this.multiline = multiline;
                            return this;
                        }
                    }.setParams(i, multiline);

                    // The view change must run on the UI thread. The slot itself is claimed here
                    // on the caller's thread, so an immediate second create cannot get the same
                    // slot.
                    SDLActivity.mSingleton.runOnUiThread(r);
                    break;
                }
            }
            // nt.visible is set here on the caller's thread, even though the view becomes visible
            // only when the posted runnable runs.
            nativeTexts.add(nt);
            nt.visible=1;
            return nt.ID;
        }catch (Exception e){
            IntLog.e("STM_dev","jni_Text_Create: "+e);
            return 0;
        }
    }


    /**
     * The record is removed at once, but the slot is freed and the view hidden later, on the UI
     * thread. A create issued in between does not yet see the slot as free.
     */
    public static void jni_Text_Destroy(int ID){

        if (nativeTexts==null)return;

        for (int i = 0; i<nativeTexts.size();i++){
            if (nativeTexts.get(i).ID==ID){

                Runnable r = new Runnable(){

                    private NativeText text;

                    @Override
                    public void run(){

                        try {
                            for (int i = 0; i < editBoxes.size(); i++) {
                                if (editBoxes.get(i) == text.editText) {
                                    if (i < editBoxFree.size()) editBoxFree.set(i, true);
                                }
                            }
                            text.visible=0;
                            text.editText.setVisibility( View.INVISIBLE );
                        }catch (Exception e){
                            IntLog.e("STM_dev","jni_Text_Destroy: ui "+e);
                        }
                    }
                    public Runnable setParams(NativeText text){
                        this.text=text;
                        return this;
                    }
                }.setParams(nativeTexts.get(i));

                SDLActivity.mSingleton.runOnUiThread(r);

                // Removing the record and breaking ends the search, so only the first record with
                // this ID is destroyed.
                nativeTexts.remove(i);
                break;
            }
        }
    }


    public static void jni_Text_SetText(int ID, String Text){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText myText;
                private String myStr;

                @Override
                public void run(){

                    try {
                        myText.editText.setText(myStr);
                        // Puts the cursor after the last character of the new text.
                        myText.editText.setSelection(myText.editText.getText().length());
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetText: ui "+e);
                    }
                }
                public Runnable setParams(NativeText myText, String myStr){
                    this.myText=myText;
                    this.myStr=myStr;
                    return this;
                }
            }.setParams(text,Text);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }
    /**
     * Stores the position, applies the stored width again, and moves the view on the UI thread. A
     * later non-negative position shows the box again if it is marked visible.
     */
    public static void jni_Text_SetPosition(int ID, int x, int y){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int x, y;

                @Override
                public void run(){
                    try {
                        text.x = x;
                        text.y = y;

                        // Sets the width to w + 1 and then back to w, so it ends at the stored
                        // width.
                        text.editText.setWidth(text.w+1);
                        text.editText.setWidth(text.w);

                        // A negative x hides the box and leaves its on-screen position unchanged.
                        if (x < 0) {
                            text.editText.setVisibility(View.INVISIBLE);
                        } else {
                            // Below API 11, where setX and setY do not exist, the position is set
                            // with layout margins instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            {
                                text.editText.setX(x);
                                text.editText.setY(y);
                            }
                            else
                            {
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = x;
                                lp.topMargin = y;
                                text.editText.setLayoutParams(lp);
                            }
                            text.editText.setVisibility(text.visible == 1 ? View.VISIBLE : View.INVISIBLE);
                        }
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetPosition: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int x, int y){
                    this.text=text;
                    this.x=x;
                    this.y=y;
                    return this;
                }
            }.setParams(text, x, y);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }
    /**
     * Stores width and height, then applies them as exact pixel sizes on the UI thread.
     */
    public static void jni_Text_SetSize(int ID, int w, int h){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int width, height;

                @Override
                public void run(){
                    try {
                        text.w = width;
                        text.h = height;
                        text.editText.setWidth(text.w + 1);
                        text.editText.setWidth(text.w);
                        text.editText.setHeight(text.h);
                    } catch (Exception e) {
                        IntLog.e("STM_dev", "jni_Text_SetSize: ui " + e);
                    }
                }
                public Runnable setParams(NativeText text, int width, int height){
                    this.text=text;
                    this.width=width;
                    this.height=height;
                    return this;
                }
            }.setParams(text, w, h);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetVisible(int ID, int v){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int v;

                @Override
                public void run(){
                    try {
                        text.visible=v;
                        text.editText.setVisibility( v==1 ? View.VISIBLE : View.INVISIBLE );
                        text.editText.setWidth(text.w+1);
                        text.editText.setWidth(text.w);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetVisible: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int v){
                    this.text=text;
                    this.v=v;
                    return this;
                }
            }.setParams(text, v);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetAlpha(int ID, int a){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int a;

                @Override
                public void run(){
                    try {
                        // Alpha 0 to 255 becomes 0.0 to 1.0; for example 128 gives about 0.502.
                        // The call is ignored below API 11.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)text.editText.setAlpha(a/255.0f);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetAlpha: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int a){
                    this.text=text;
                    this.a=a;
                    return this;
                }
            }.setParams(text, a);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetColor(int ID, int c){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int c;

                @Override
                public void run(){
                    try {
                        text.editText.setTextColor(c);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetColor: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int c){
                    this.text=text;
                    this.c=c;
                    return this;
                }
            }.setParams(text, c);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetShadow(int ID, int r, int dx, int dy, int c){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable run = new Runnable(){

                private NativeText text;
                private int r,dx,dy,c;

                @Override
                public void run(){
                    try {
                        // The radius is raised to at least 1, so r 0 still draws a 1-pixel shadow
                        // with the given offset and colour.
                        text.editText.setShadowLayer(r>1?r:1, dx, dy, c);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetShadow: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int r, int dx, int dy, int c){
                    this.text=text;
                    this.r=r;
                    this.dx=dx;
                    this.dy=dy;
                    this.c=c;
                    return this;
                }
            }.setParams(text, r, dx, dy, c);
            SDLActivity.mSingleton.runOnUiThread(run);

        }

    }

    public static void jni_Text_SetTextSize(int ID, int s){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int s;

                @Override
                public void run(){
                    try {
                        // The size is in raw pixels, so the caller has to account for screen
                        // density.
                        text.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, s);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetTextSize: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int s){
                    this.text=text;
                    this.s=s;
                    return this;
                }
            }.setParams(text, s);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }

    public static void jni_Text_SetAlignmentHorizontal(int ID, int alignType){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int alignType;

                @Override
                public void run(){
                    try {
                        // Codes 0, 3 and 5 align left, 1 and 4 centre, and 2 and 6 right. Any
                        // other code leaves the gravity as it was.
                        switch (alignType){
                            case 0:
                            case 3:
                            case 5:
                                text.editText.setGravity(Gravity.LEFT);
                                break;
                            case 1:
                            case 4:
                                text.editText.setGravity(Gravity.CENTER);
                                break;
                            case 2:
                            case 6:
                                text.editText.setGravity(Gravity.RIGHT);
                                break;
                        }
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetAlignmentHorizontal: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int alignType){
                    this.text=text;
                    this.alignType=alignType;
                    return this;
                }
            }.setParams(text, alignType);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }


    public static void jni_Text_SetMaxLength(int ID, int max){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int maxLength;
                @Override
                public void run(){

                    try {
                        // setFilters replaces the whole filter list. A length limit and the
                        // character filter from jni_Text_SetInputType type 2 therefore cannot be
                        // active together; whichever call comes later wins.
                        text.editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength)});
                    } catch (Exception e) {
                        IntLog.e("STM_dev", "jni_Text_SetTextSize: ui " + e);
                    }
                }
                public Runnable setParams(NativeText text, int maxLength){
                    this.text=text;
                    this.maxLength=maxLength;
                    return this;
                }
            }.setParams(text,max);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }

    public static void jni_Text_SetInputType(int ID, int type) {
        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;
                private int type;
                @Override
                public void run(){

                    try
                    {
                        // 0 leaves the box as it is, 1 switches to the email keyboard, and 2
                        // installs a character filter. Other values do nothing.
                        switch (type)
                        {
                            case 0:
                                break;

                            case 1:
                                text.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                break;

                            case 2:
                                text.editText.setFilters(new InputFilter[]{new InputFilter()
                                {
                                    // Accepts space characters, ASCII letters and digits, Latin-1
                                    // letters except the multiplication and division signs, Latin
                                    // Extended-A and -B, and Cyrillic. Everything else, such as
                                    // punctuation or emoji, is removed.
                                    private boolean isValid(char ch) {
                                        if (Character.isSpaceChar(ch)) return true;
                                        if ((ch>='a') && (ch<='z')) return true;
                                        if ((ch>='A') && (ch<='Z')) return true;
                                        if ((ch>='0') && (ch<='9')) return true;
                                        if ((ch>='\u00c0') && (ch<='\u00d6')) return true;
                                        if ((ch>='\u00d8') && (ch<='\u00f6')) return true;
                                        if ((ch>='\u00f8') && (ch<='\u00ff')) return true;
                                        if ((ch>='\u0100') && (ch<='\u017f')) return true;
                                        if ((ch>='\u0180') && (ch<='\u024f')) return true;
                                        if ((ch>='\u0400') && (ch<='\u04ff')) return true;
                                        return false;
                                    }

                                    @Override
                                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
                                    {
                                        // Returning null tells the framework to accept the source
                                        // unchanged. That is the case for deletions, where the
                                        // source is empty.
                                        if (source.length() == 0)
                                        {
                                            return null;
                                        }
                                        // A SpannableStringBuilder is edited in place, walking
                                        // backwards so each deletion does not shift the indexes
                                        // still to be checked. Example: "a!b" loses only '!'.
                                        if (source instanceof SpannableStringBuilder)
                                        {
                                            SpannableStringBuilder sb = (SpannableStringBuilder) source;
                                            for (int i = end - 1; i >= start; i--)
                                            {
                                                char currentChar = source.charAt(i);
                                                if (!isValid(currentChar))
                                                    sb.delete(i, i + 1);
                                            }
                                            return source;
                                        }
                                        else if (source instanceof SpannableString)
                                        {
                                            // A SpannableString is accepted without filtering.
                                            return null;
                                        }
                                        else
                                        {
                                            // Any other source is rebuilt from its valid
                                            // characters only, as a plain string without spans.
                                            StringBuilder sb = new StringBuilder();
                                            for (int i = start; i < end; i++)
                                            {
                                                char currentChar = source.charAt(i);
                                                if (isValid(currentChar))
                                                    sb.append(currentChar);
                                            }
                                            return sb.toString();
                                        }
                                    }
                                }});
                                break;

                        }
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_SetInputType: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text, int type){
                    this.text=text;
                    this.type=type;
                    return this;
                }
            }.setParams(text,type);
            SDLActivity.mSingleton.runOnUiThread(r);
        }
    }

    /**
     * Focuses the box and forces the soft keyboard open. Focusing also fires the box's focus
     * listener, which reports the change to native code.
     */
    public static void jni_Text_RequestFocus(int ID){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;

                @Override
                public void run(){

                    try {
                        text.editText.requestFocus();
                        ((InputMethodManager)SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(text.editText,InputMethodManager.SHOW_FORCED);
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_RequestFocus: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text){
                    this.text=text;
                    return this;
                }
            }.setParams(text);
            SDLActivity.mSingleton.runOnUiThread(r);

        }

    }

    /**
     * Hides the keyboard before clearing focus, applies the stored width again, and re-applies
     * immersive full-screen mode.
     */
    public static void jni_Text_ReleaseFocus(int ID){

        NativeText text = findNativeText(ID);
        if (text!=null){

            Runnable r = new Runnable(){

                private NativeText text;

                @Override
                public void run(){
                    try {
                        ((InputMethodManager)SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(text.editText.getWindowToken(), 0);
                        text.editText.clearFocus();
                        text.editText.setWidth(text.w+1);
                        text.editText.setWidth(text.w);
                        SDLActivity.RefixImmersive();
                    }catch (Exception e){
                        IntLog.e("STM_dev","jni_Text_ReleaseFocus: ui "+e);
                    }
                }
                public Runnable setParams(NativeText text){
                    this.text=text;
                    return this;
                }
            }.setParams(text);
            SDLActivity.mSingleton.runOnUiThread(r);

        }
    }
    /**
     * Same lookup as findNativeText, over the like-button records.
     */
    private static NativeFbLike findNativeFbLike(int ID) {
        if (nativeFbLikes==null)return null;

        for (int i = 0; i<nativeFbLikes.size();i++){
            if (nativeFbLikes.get(i).ID==ID)return nativeFbLikes.get(i);
        }
        return null;
    }
    
    //*************************************************************************
    public static int jni_FbLike_Create(final String likeUrl) {
        // The record and its ID are created on the caller's thread and returned at once, while the
        // view is attached later on the UI thread. Setters that run before that find a null button
        // and only log the exception.
        try{
            if (nativeFbLikes == null)
                nativeFbLikes = new ArrayList<NativeFbLike>();
            
            final NativeFbLike fbLike = new NativeFbLike();
            fbLike.ID = nextFbLikeId;
            nextFbLikeId++;
            nativeFbLikes.add(fbLike);
            
            SDLActivity.mSingleton.runOnUiThread(new Runnable() {                
                private NativeFbLike fbLike;
                
                @Override
                public void run() {
                    try{                    
                        // A view released by an earlier destroy is reused before a new LikeView is
                        // created.
                        if (fbLikes != null && !fbLikes.isEmpty()){
                            fbLike.button = fbLikes.get(0);
                            fbLikes.remove(0);
                        }
                        else
                            fbLike.button = new LikeView(SDLActivity.mSingleton);
                        
                        // The URL is the object being liked. BOX_COUNT with the inline auxiliary
                        // position shows the like count beside the button.
                        fbLike.button.setVisibility(View.VISIBLE);
                        fbLike.button.setObjectIdAndType(likeUrl, null);
                        fbLike.button.setLikeViewStyle(LikeView.Style.BOX_COUNT);
                        fbLike.button.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
                        fbLike.visible = 1;
                        
                        // Remembers which like button was touched last
                        RelativeLayout layout = new RelativeLayout(SDLActivity.mSingleton){
                            @Override
                            public boolean onInterceptTouchEvent (MotionEvent ev){
                                // Records which child's hit rectangle contains the touch point,
                                // then returns false so the touch still reaches the button.
                                for (int i = 0; i < getChildCount(); i++){
                                    final View child = getChildAt(i);
                                    Rect childRect = new Rect();
                                    child.getHitRect(childRect);
                                    if (childRect.contains((int)ev.getX(), (int)ev.getY()))
                                        activeNativeFbLike = fbLike.ID;
                                }
                                return false;
                            }
                        };
                        layout.addView(fbLike.button);
                        // -1, -1 means MATCH_PARENT in both directions, so each button gets its
                        // own full-screen layer.
                        SDLActivity.mSingleton.addContentView(layout, new WindowManager.LayoutParams(-1, -1));
                    }
                    catch(Exception e)
                    {
                        IntLog.e("STM_dev", "jni_FbLike_Create: ui " + e);
                    }
                }

                public Runnable setParams(NativeFbLike fbLike) {
                    this.fbLike = fbLike;
                    return this;
                }
            }.setParams(fbLike));
            
            return fbLike.ID;
        }
        catch (Exception e) {
            IntLog.e("STM_dev", "jni_FbLike_Create: " + e);
        }
        return 0;
    }
    
    /**
     * Hides the button, moves its view to the reuse pool and removes the record. An unknown ID
     * throws inside the try and is only logged.
     */
    public static void jni_FbLike_Destroy(final int id) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.button.setVisibility(View.INVISIBLE);
                    if (fbLikes == null)
                        fbLikes = new ArrayList<LikeView>();
                    fbLikes.add(fbLike.button);
                    fbLike.button = null;
                    
                    for (int i = 0; i < nativeFbLikes.size(); i++)
                    {
                        if (nativeFbLikes.get(i).ID == id)
                        {
                            nativeFbLikes.remove(i);
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_Destroy exception " + e.toString());
                }
            }
        });    	
    }
    
    public static void jni_FbLike_SetPosition(final int id, final int x, final int y) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    // Unlike the text boxes, the like button is always placed with setX and setY.
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.x = x;
                    fbLike.y = y;
                    fbLike.button.setX(x);
                    fbLike.button.setY(y);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetPosition exception " + e.toString());
                }
            }
        });
    }
    
    /**
     * The size is only a minimum, so the button can still grow to fit its content.
     */
    public static void jni_FbLike_SetSize(final int id, final int w, final int h) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.w = w;
                    fbLike.h = h;
                    fbLike.button.setMinimumWidth(fbLike.w);
                    fbLike.button.setMinimumHeight(fbLike.h);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetSize exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_FbLike_SetVisible(final int id, final int vis) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.visible = vis;
                    fbLike.button.setVisibility(vis == 1 ? View.VISIBLE : View.INVISIBLE);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetVisible exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_FbLike_SetAlpha(final int id, final int alpha) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.button.setAlpha(alpha/255.0f);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetAlpha exception " + e.toString());
                }
            }
        });
    }
    
    /**
     * True only when the active network reports CONNECTED. A connecting or missing network and
     * permission errors all give false.
     */
    public static boolean jni_checkInternet(){
        boolean haveConnection = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                //TODO:: unfortunately this is not completely correct, since we could just be
                // connected to a router that has no access to the internet, and thus we wouldnt
                // have connection
                if (activeNetwork.getState() == android.net.NetworkInfo.State.CONNECTED){
                    haveConnection = true;
                }
                else
                { //debug if it didnt work
                    IntLog.e("STM_dev", "jni_checkInternet network "+ activeNetwork.getTypeName() +"is not connected: "+activeNetwork.getDetailedState());
                }
            }else
            { //debug if it didnt work
                IntLog.e("STM_dev", "jni_checkInternet there is no network");
            }
        }
        catch (SecurityException e) {
            IntLog.e("STM_dev", "jni_checkInternet() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
        } catch (Exception e){
            IntLog.e("STM_dev", "jni_checkInternet exception");
        }

        return haveConnection;
    }
    
    /**
     * True when the active network is Wi-Fi. Only its type is checked, not its connection state.
     */
    public static boolean jni_isOnWifiConnection(){
        boolean onWifiConn = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                    onWifiConn = true;
                }
            }
        }
        catch (SecurityException e) {
            IntLog.e("STM_dev", "jni_isOnWifiConnection() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
        } catch (Exception e){
            IntLog.e("STM_dev", "jni_isOnWifiConnection exception");
        }
        return onWifiConn;
    }
    
    
    /**
     * Nearby calls go straight to the shared NativeNearbyHelper instance, which must exist before
     * any of them is made.
     */
    public static int jni_Nearby_IsSigned() {
        return NativeNearbyHelper.mInstance.IsSigned() ? 1 : 0;
    }

    public static void jni_Nearby_SignIn() {
        NativeNearbyHelper.mInstance.SignIn();
    }

    public static void jni_Nearby_SignOut() {
        NativeNearbyHelper.mInstance.SignOut();
    }

    public static void jni_Nearby_StartAdvertising(int expire, String name) {
        NativeNearbyHelper.mInstance.StartAdvertising(expire, name);
    }

    public static void jni_Nearby_StopAdvertising() {
        NativeNearbyHelper.mInstance.StopAdvertising();
    }

    public static void jni_Nearby_StartDiscovery(int expire) {
        NativeNearbyHelper.mInstance.StartDiscovery(expire);
    }

    public static void jni_Nearby_StopDiscovery() {
        NativeNearbyHelper.mInstance.StopDiscovery();
    }

    public static void jni_Nearby_ConnectTo(String end_point_id, String name) {
        NativeNearbyHelper.mInstance.ConnectTo(end_point_id, name);
    }

    public static void jni_Nearby_AcceptConnectionRequest(String end_point_id, String name) {
        NativeNearbyHelper.mInstance.AcceptConnectionRequest(end_point_id, name);
    }

    public static void jni_Nearby_RejectConnectionRequest(String end_point_id) {
        NativeNearbyHelper.mInstance.RejectConnectionRequest(end_point_id);
    }

    public static void jni_Nearby_SendMessage(String end_point_id, String message) {
        NativeNearbyHelper.mInstance.SendMessage(end_point_id, message);
    }

    public static void jni_Nearby_PublishAndSubscribe(String room_name, int compatible) {
        NativeNearbyHelper.mInstance.PublishAndSubscribe(room_name, compatible != 0);
    }

    public static void jni_Nearby_UnpublishAndUnsubscribe() {
        NativeNearbyHelper.mInstance.UnpublishAndUnsubscribe();
    }
        
    /**
     * The jni_Fyber_ methods pass straight through to GIServicesHelper and GIAdsHelper and keep no
     * state of their own.
     */
    public static void jni_Fyber_Init(String appID)
    {
        GIServicesHelper.Init(appID);
    }
    
    public static boolean jni_Fyber_IsInitialized(){
        return GIServicesHelper.IsInitialized();
    }

    public static boolean jni_Fyber_IsInterstitialSupported()
    {
        return GIServicesHelper.IsInterstitialSupported();
    }

    public static void jni_Fyber_ChangeUser(String userID)
    {
        GIServicesHelper.ChangeUser(userID);
    }

    public static void jni_Fyber_SetUserIap(boolean isPaying)
    {
        GIServicesHelper.SetUserIap(isPaying);
    }

    public static void jni_Fyber_PrepareVideoAd()
    {
        GIAdsHelper.PrepareVideoAd();
    }

    public static void jni_Fyber_ShowVideoAd(String gameContext)
    {
        GIAdsHelper.ShowVideoAd(gameContext);
    }

    public static boolean jni_Fyber_IsVideoAdLoading()
    {
        return GIAdsHelper.IsVideoAdLoading();
    }

    public static boolean jni_Fyber_IsVideoAdReady()
    {
        return GIAdsHelper.IsVideoAdReady();
    }

    public static boolean jni_Fyber_IsVideoAdActive()
    {
        return GIAdsHelper.IsVideoAdActive();
    }
    
    public static boolean jni_Fyber_IsVideoCacheReady()
    {
        return GIAdsHelper.IsVideoCacheReady();
    }
    
    public static boolean jni_Fyber_IsVideoAdCached()
    {
        return GIAdsHelper.IsVideoAdCached();
    }

    public static void jni_Fyber_PrepareInterstitial(String offerWallID)
    {
        GIAdsHelper.PrepareInterstitial(offerWallID);
    }

    public static void jni_Fyber_ShowInterstitial(String gameContext)
    {
        GIAdsHelper.ShowInterstitial(gameContext);
    }

    public static boolean jni_Fyber_IsInterstitialReady(String offerWallID)
    {
        return GIAdsHelper.IsInterstitialReady(offerWallID);
    }

    public static boolean jni_Fyber_IsInterstitialActive(String offerWallID)
    {
        return GIAdsHelper.IsInterstitialActive(offerWallID);
    }
    
    /**
     * Always reports true, whatever preparing does.
     */
    public static boolean jni_PrepareNativeIntersitital(){
        GIAdsHelper.PrepareNativeInterstitial();
        return true;
    }
    
    public static void jni_ShowNativeInterstitial(String id, String data)
    {
        GIAdsHelper.ShowNativeInterstitial(id, data);
    }
    
    public static void jni_FyberSlotOnScreen(String data)
    {
        GIAdsHelper.FyberSlotOnScreen(data);
    }
    
    public static void jni_FyberItemUsed(String id)
    {
        GIAdsHelper.FyberItemUsed(id);
    }
    
    public static void jni_HideNativeInterstitial()
    {
        GIAdsHelper.HideNativeInterstitial();
    }    

    public static void jni_Fyber_PrepareBanner(String placement)
    {
        GIAdsHelper.PrepareBanner(placement);
    }

    public static void jni_Fyber_ShowBanner() {
        GIAdsHelper.ShowBanner();
    }

    public static boolean jni_Fyber_IsBannerLoading() {
        return GIAdsHelper.IsBannerLoading();
    }

    public static boolean jni_Fyber_IsBannerReady() {
        return GIAdsHelper.IsBannerReady();
    }

    public static boolean jni_Fyber_IsBannerActive() {
        return GIAdsHelper.IsBannerActive();
    }

    public static void jni_Fyber_HideBanner()
    {
        GIAdsHelper.HideBanner();
    }

    public static int jni_Fyber_GetBannerHeight() {
        return GIAdsHelper.GetBannerHeight();
    }

    public static void jni_Fyber_SetBannerGravityVertical(int gravity) {
        GIAdsHelper.SetBannerGravityVertical(gravity);
    }

    public static void jni_Fyber_SetBannerVisibility(int visibility) {
        GIAdsHelper.SetBannerVisibility(visibility);
    }

    public static int jni_Fyber_GetBannerVisibility() {
        return GIAdsHelper.GetBannerVisibility();
    }

    //*************************************************************************
    public static void jni_InitSDLControllerManager()
    {
        SDLControllerManager.initialize();
    }

    //*************************************************************************
    public static void jni_UpdateSDLControllerManager()
    {
        SDLControllerManager.update();
    }
    
    /**
     * Each cast call is posted to the UI thread and returns before it runs.
     */
    public static void jni_InitChromeCastRD()
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.init();
                    }
        });
    }
    
    public static void jni_CastChromeCastRD(final String aDeviceID)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.cast(aDeviceID);
                    }
        });
    }
    
    public static void jni_CastStopChromeCastRD(final String aDeviceID)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.castStop(aDeviceID);
                    }
        });
    }
    
    public static void jni_DeinitChromeCastRD()
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.deinit();
                    }
        });
    }

    /**
     * The helper is stored under its ID before it starts, so a stop for the same ID finds it. A
     * second start with an ID already in use replaces that map entry.
     */
    public static void jni_Discovery_StartAdvertising(final int id, final String serviceName, final String serviceType)
    {
        ServiceAdvertisingHelper advertiser = new ServiceAdvertisingHelper( SDLActivity.mSingleton, id, serviceName, serviceType);
        mServiceAdvertisers.put(id, advertiser);
        advertiser.Start();
    }

    /**
     * An unknown ID does nothing. A known one is stopped before being removed.
     */
    public static void jni_Discovery_StopAdvertising(final int id)
    {
        ServiceAdvertisingHelper advertiser = mServiceAdvertisers.get(id);
        if (advertiser!=null)
        {
            advertiser.Stop();
            mServiceAdvertisers.remove(id);
        }
    }


    public static void jni_Discovery_StartDiscovery(final int id, final String serviceName, final String serviceType)
    {
        ServiceDiscoveryHelper discoverer = new ServiceDiscoveryHelper(SDLActivity.mSingleton, id, serviceName, serviceType);
        mServiceDiscoverers.put(id, discoverer);
        discoverer.Start();
    }

    public static void jni_Discovery_StopDiscovery(final int id)
    {
        ServiceDiscoveryHelper discoverer = mServiceDiscoverers.get(id);
        if (discoverer!=null)
        {
            discoverer.Stop();
            mServiceDiscoverers.remove(id);
        }
    }
    
    /**
     * Type 0 maps to the default pointer, 1 to a hand, and anything else to a text cursor.
     */
    public static void jni_Touch_SetCursor(int type){
        int target;
        switch(type){
            case 0:
                target = PointerIcon.TYPE_DEFAULT;
                break;
            case 1: 
                target = PointerIcon.TYPE_HAND;
                break;
            default: 
                target = PointerIcon.TYPE_TEXT;
                break;
        }
                                    
         try{
            Runnable helper = new Runnable() {
                private int target;

                @Override
                public void run() {
                    try{                    
                        
                        // Pointer icons need API 24, and the surface must exist, so otherwise the
                        // change is skipped.
                        if (SDLActivity.mSurface != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            PointerIcon pointerIcon = PointerIcon.getSystemIcon(SDLActivity.mSingleton.getApplicationContext(), target);
                            SDLActivity.mSurface.getRootView().setPointerIcon(pointerIcon);
                        }
                    }
                    catch(Exception e) {
                        IntLog.e("STM_dev", "jni_Touch_SetCursor: exception "+e);
                    }
                }

                public Runnable setParams( int target) {        
                    this.target = target;
                    return this;
                }
            }.setParams(target);
            
            SDLActivity.mSingleton.runOnUiThread( helper );
        }
        catch (Exception e)
        {
            IntLog.e("STM_dev", "jni_Touch_SetCursor exception: " + e.toString());
        }
    }
    
    /**
     * Reports the activity's isInKnoxMode flag.
     */
    public static boolean jni_Is_DesktopMode(){
        
        return SDLActivity.isInKnoxMode;
    }
   
    /**
     * Puts the text on the clipboard as plain text under a fixed label, on the UI thread. Failures
     * are only logged.
     */
    public static void jni_AddToClipboard(final String pkg)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                	ClipboardManager clipboardManager = (ClipboardManager) SDLActivity.mSingleton.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Survival Arena ID", pkg));
                }
                catch (SecurityException e)
                {
                    IntLog.e("STM_dev", "jni_AddToClipboard() Got a SecurityException " + e.toString());
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_AddToClipboard exception " + e.toString());
                }
            }
        });
    }
    
    /**
     * Creates and shows the auth web view on the UI thread. It is kept in mCurrentAuthWebView,
     * where jni_AuthWebViewRedirectResult later writes native code's answer.
     */
    public static void jni_ShowAuthWebView(final String url, final String headerBlob, final int x, final int y, final int w, final int h)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    SDLActivity.mSingleton.mCurrentAuthWebView = new AuthorizationWebView(SDLActivity.mSingleton,
                                                                url, headerBlob, x, y, w, h);
                    SDLActivity.mSingleton.mCurrentAuthWebView.show();
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_ShowAuthWebView exception " + e.toString());
                }
            }
        });
    }
    
    /**
     * Writes native code's decision for the current redirect: the URL to use, and whether
     * navigation continues (non-zero means yes). A web view must already have been shown.
     */
    public static void jni_AuthWebViewRedirectResult(String url, int continueNavigation)
    {
        SDLActivity.mSingleton.mCurrentAuthWebView.mNewUrl = url;
        SDLActivity.mSingleton.mCurrentAuthWebView.mContinueNavigation = continueNavigation != 0;
    }

    public static boolean jni_IsCustomStreamSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Registers a listener that passes launch results, encoded frames, audio and YUV camera planes
     * straight to native code, then starts streaming with or without the camera.
     */
    public static void jni_StartCustomStream(boolean cameraEnabled) {
        IntLog.d("MC_dev", "jni_StartCustomStream");
        SDLActivity.mSingleton.streamingHelper.setup(new StreamingHelper.StreamingHelperListener() {
            @Override
            public void onStreamLaunchSuccess() {
                IntLog.d("MC_dev", "onStreamLaunchSuccess");
                mcStreamingEvent("onStreamLaunchSuccess", "", "", "");
            }

            @Override
            public void onStreamLaunchFailed(String code, String message) {
                IntLog.d("MC_dev", "onStreamLaunchFailed: " + code);
                mcStreamingEvent("onStreamLaunchFailed", code, message, "");
            }

            @Override
            public void onFrameData(byte[] data, long timestamp) {
                mcStreamingVideoData(data, timestamp);
            }

            @Override
            public void onAudioData(byte[] data, long timestamp) {
                mcStreamingAudioData(data, timestamp);
            }

            @Override
            public void onCameraDataYuv420(
                    byte[] yPlane, int yRowStride, int yPixelStride,
                    byte[] uPlane, int uRowStride, int uPixelStride,
                    byte[] vPlane, int vRowStride, int vPixelStride,
                    int width, int height) {
                // Each plane is passed with its own row and pixel stride, exactly as the helper
                // delivered it.
                mcStreamingCameraCaptureDataYuv420(
                        yPlane, yRowStride, yPixelStride,
                        uPlane, uRowStride, uPixelStride,
                        vPlane, vRowStride, vPixelStride,
                        width, height);
            }
        });
        SDLActivity.mSingleton.streamingHelper.beginStreaming(cameraEnabled);
    }

    public static void jni_ProvideCustomStreamAudio(short[] data) {
        SDLActivity.mSingleton.streamingHelper.addGameAudio(data);
    }

    public static void jni_CaptureCustomStreamVideo() {
        SDLActivity.mSingleton.streamingHelper.captureGameVideo();
    }

    public static void jni_PauseCustomStream() {
        IntLog.d("MC_dev", "jni_PauseCustomStream");
        SDLActivity.mSingleton.streamingHelper.pauseStreaming();
    }

    public static void jni_ResumeCustomStream() {
        IntLog.d("MC_dev", "jni_ResumeCustomStream");
        SDLActivity.mSingleton.streamingHelper.resumeStreaming();
    }

    public static void jni_StopCustomStream() {
        IntLog.d("MC_dev", "jni_StopCustomStream");
        SDLActivity.mSingleton.streamingHelper.endStreaming();
    }

    /**
     * The camera queries return false, 0 or "0,0,0,0" when no streaming helper exists. The setters
     * call the helper directly.
     */
    public static boolean jni_IsStreamCameraActive() {
        if (SDLActivity.mSingleton.streamingHelper != null)
            return SDLActivity.mSingleton.streamingHelper.isCameraActive();
        return false;
    }

    public static boolean jni_IsStreamCameraLocked() {
        if (SDLActivity.mSingleton.streamingHelper != null)
            return SDLActivity.mSingleton.streamingHelper.isCameraLocked();
        return false;
    }

    public static void jni_SetStreamCameraLock(boolean locked) {
        IntLog.d("MC_dev", "jni_SetStreamCameraLocked");
        SDLActivity.mSingleton.streamingHelper.setCameraLock(locked);
    }

    public static String jni_GetStreamCameraRect() {
        IntLog.d("MC_dev", "jni_GetStreamCameraRect");
        if (SDLActivity.mSingleton.streamingHelper != null) {
            return SDLActivity.mSingleton.streamingHelper.getCameraRect();
        }
        return "0,0,0,0";
    }

    public static void jni_SetStreamCameraRect(int x, int y, int width, int height, int fromCenter) {
        IntLog.d("MC_dev", "jni_SetStreamCameraRect");
        SDLActivity.mSingleton.streamingHelper.setCameraRect(x, y, width, height, fromCenter != 0);
    }

    public static int jni_GetStreamCameraBorderWidth() {
        IntLog.d("MC_dev", "jni_IsStreamCameraLocked");
        if (SDLActivity.mSingleton.streamingHelper != null) {
            return SDLActivity.mSingleton.streamingHelper.getCameraBorderWidth();
        }
        return 0;
    }

    /**
     * Accepts the old payment arguments only to log that they are no longer supported.
     */
    public static void billingRequest(
            int identifier,
            int netPrice,
            int nOnce,
            int nPublicKey,
            int nOrderIdEncrypted,
            int nOrderIdSlide,
            int nOrderIdBegin,
            int nItemIdEncoded,
            int nItemIdSlide,
            int nItemIdBegin)
    {
        IntLog.e("MC_dev", "Old-style payments are no longer supported");
    }

    public static void jni_SetStreamCameraBorderWidth(int width) {
        IntLog.d("MC_dev", "jni_SetStreamCameraRect");
        SDLActivity.mSingleton.streamingHelper.setCameraBorderWidth(width);
    }

    public static boolean jni_IsStreamCameraVisible() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.streamingHelper.isCameraVisible();
        }

        return status;
    }

    public static void jni_SetStreamCameraVisible(boolean visibility) {
        IntLog.d("MC_dev", "jni_SetStreamCameraVisible");
        SDLActivity.mSingleton.streamingHelper.setCameraVisible(visibility);
    }

    public static boolean jni_IsStreamCameraCaptureSupported() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.streamingHelper.isCameraCaptureSupported();
        }

        return status;
    }

    public static void jni_SetStreamCameraCapture(boolean capture) {
        IntLog.d("MC_dev", "jni_SetStreamCameraCapture");
        SDLActivity.mSingleton.streamingHelper.setCameraCapture(capture);
    }

    public static boolean jni_IsStreamCameraCapturing() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.streamingHelper.isCameraCapturing();
        }

        return status;
    }

    public static boolean jni_IsFacebookStreamSupported() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.facebookStreamingHelper.isSupported();
        }

        return status;
    }

    /**
     * Same pattern as the custom stream: a listener that passes launch results and the received
     * video ID to native code, then begin.
     */
    public static void jni_StartFacebookStream() {
        IntLog.d("MC_dev", "jni_StartFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.setup(new FacebookStreamingHelper.StreamingHelperListener() {
            public void onStreamLaunchFailed(String reason, String errorMessage) {
                IntLog.d("MC_dev", "FacebookStreamingHelper.onStreamLaunchFailed: " + reason);
                mcFacebookStreamingEvent("onStreamLaunchFailed", reason, errorMessage, "");
            }
            public void onStreamLaunchSuccess() {
                IntLog.d("MC_dev", "FacebookStreamingHelper.onStreamLaunchSuccess");
                mcFacebookStreamingEvent("onStreamLaunchSuccess", "", "", "");
            }
            public void onStreamVideoIdReceived(String videoId) {
                IntLog.d("MC_dev", "FacebookStreamingHelper.onStreamVideoIdReceived: " + videoId);
                mcFacebookStreamingEvent("onStreamVideoIdReceived", videoId, "", "");
            }
        });
        SDLActivity.mSingleton.facebookStreamingHelper.beginStreaming();
    }

    public static void jni_PauseFacebookStream() {
        IntLog.d("MC_dev", "jni_PauseFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.pauseStreaming();
    }

    public static void jni_ResumeFacebookStream() {
        IntLog.d("MC_dev", "jni_ResumeFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.resumeStreaming();
    }

    public static void jni_StopFacebookStream() {
        IntLog.d("MC_dev", "jni_StopFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.endStreaming();
    }

    public static boolean jni_IsFacebookStreamActive() {
        return SDLActivity.mSingleton.facebookStreamingHelper.isStreaming();
    }

    /**
     * Both allowed gives unspecified, portrait only gives portrait, and every other combination,
     * including neither, gives landscape.
     */
    public static void jni_SetAllowedOrientations(final int portraitAllowed, final int landscapeAllowed) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntLog.d("MC_dev", "jni_SetAllowedOrientations " + portraitAllowed + " " + landscapeAllowed);
                int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                if (portraitAllowed != 0 && landscapeAllowed != 0) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                } else if (portraitAllowed != 0) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                // Before the splash video ends, the choice is only stored, and VideoEnded applies
                // it.
                if (mVideoEnded) {
                    SDLActivity.mSingleton.setRequestedOrientation(requestedOrientation);
                } else {
                    mPendingOrientation = requestedOrientation;
                }
            }
        });
    }

    /**
     * True only on API 26 or later with a device that reports a vibrator.
     */
    public static boolean jni_IsVibrationEffectSupported() {
        boolean isSupported = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Vibrator vibrator = (Vibrator) SDLActivity.mSingleton.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    isSupported = true;
                }
            } catch (Exception ex) {
                // Leave return with false
            }
        }

        return isSupported;
    }

    /**
     * Maps a named haptic pattern to a VibrationEffect. With amplitude control, patterns vary
     * strength within 0 to 255; without it, they use the default strength and vary durations.
     * Unlisted names leave effect null, so nothing plays, and below API 26 nothing happens.
     */
    public static void jni_PlayVibrationEffect(String effectName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Vibrator vibrator = (Vibrator) SDLActivity.mSingleton.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    VibrationEffect effect = null;

                    if (vibrator.hasAmplitudeControl()) {
                        // If vibrator provide amplitude control we have freedom to make vibration
                        // more complex, with several different amplitudes.
                        switch (effectName) {
                            // Timings are milliseconds, paired with amplitudes. An amplitude of 0
                            // is a pause, and repeat index -1 plays the pattern once. "success" is
                            // 50 ms at 102, 50 ms off, then 50 ms at 178.
                            case "success":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{50, 50, 50},
                                        new int[]{102, 0, 178},
                                        -1);
                                break;
                            case "failure":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{50, 30, 50, 30, 50, 30, 70},
                                        new int[]{127, 0, 127, 0, 191, 0, 63},
                                        -1);
                                break;
                            case "warning":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{50, 100, 50},
                                        new int[]{204, 0, 102},
                                        -1);
                                break;
                            // The one-shot pulses differ only in strength: 63, 127 and 191 for 50
                            // ms. "selection" is a shorter 30 ms pulse at 63.
                            case "light":
                                effect = VibrationEffect.createOneShot(50, 63);
                                break;
                            case "medium":
                                effect = VibrationEffect.createOneShot(50, 127);
                                break;
                            case "heavy":
                                effect = VibrationEffect.createOneShot(50, 191);
                                break;
                            case "selection":
                                effect = VibrationEffect.createOneShot(30, 63);
                                break;
                        }
                    } else {
                        // If no amplitude control is available, use the default amplitude
                        // and vary only the pulse durations.
                        switch (effectName) {
                            // Without amplitude control, the same shapes are kept by changing
                            // pulse lengths, for example a 20 ms and a 35 ms pulse with a 50 ms
                            // gap for "success".
                            case "success":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{20, 50, 35},
                                        new int[]{VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE},
                                        -1);
                                break;
                            case "failure":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{25, 30, 25, 30, 37, 30, 12},
                                        new int[]{VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE},
                                        -1);
                                break;
                            case "warning":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{40, 100, 20},
                                        new int[]{VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE},
                                        -1);
                                break;
                            case "light":
                                effect = VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                            case "medium":
                                effect = VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                            case "heavy":
                                effect = VibrationEffect.createOneShot(37, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                            case "selection":
                                effect = VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                        }
                    }

                    if (effect != null) {
                        vibrator.vibrate(effect);
                    }
                }
            } catch (Exception ex) {
                IntLog.v("MC_dev", "jni_PlayVibrationEffect: " + effectName + " failed with " + ex.toString());
            }
        }

    }

// Game Services
    public static void payForItem(
            String itemId,
            int type,
            int amountOfRealMoney,
            int amountOfUnits,
            int unitType,
            String itemDescription
    )
    {
        // Builds a payload from the item data and starts a purchase through the active pay
        // service. It then shows the progress bar, which the pay listener hides on success or
        // failure.
        IntLog.d("payitem", "Pay request: " + itemId + " type: " + type + " amount: " + amountOfUnits + " code: " + amountOfRealMoney + " amount: "+ amountOfUnits + " json: "+ itemDescription);
        DeveloperPayload developerPayload = DeveloperPayload.MakePayload(
                itemId,
                type,
                amountOfRealMoney,
                amountOfUnits,
                unitType,
                itemDescription);

        // One namespace skips the purchase but still shows the progress bar, and another returns
        // before showing it. Item IDs containing the excluded substring also skip the purchase but
        // still show the bar.
        if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET) {
            // tmarket does not request payments
        }
        else if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_SHANDA) {
            // Shanda cover
            return;
        }
        else if (!itemId.contains("fortumo")) {
            String requestId;
            // Both branches start the same purchase; only the second logs the request ID.
            if (itemId.contains("amazon")) {
                requestId = GIServicesHelper.GetServices().GetPay().Purchase(itemId, developerPayload.GetPayloadString());
            } else {
                requestId = GIServicesHelper.GetServices().GetPay().Purchase(itemId, developerPayload.GetPayloadString());
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: Payment process started with requestID '" + requestId + "'");
            }
        }

        SDLActivity.mSingleton.showProgressBar();
    }

    /**
     * The jni_Fyber_ setters and jni_Gigs calls report exceptions through
     * crashlyticsLogCrashException and then continue. The boolean and int queries return false or
     * 0 on failure.
     */
    public static void jni_Fyber_SetUserLevel(int lvl) {
        try {
            GIServicesHelper.GetServices().WithUserLevel(lvl);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetSessionNum(int num) {
        try {
            GIServicesHelper.GetServices().WithSessionNum(num);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetDaysSincePayment(int days) {
        try {
            GIServicesHelper.GetServices().WithDaysSincePayment(days);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetBigIap(boolean bigIap) {
        try {
            GIServicesHelper.GetServices().WithBigIap(bigIap);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetSubscription(boolean subs) {
        try {
            GIServicesHelper.GetServices().WithSubscription(subs);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsSetCustomProperty(String name, int value) {
        try {
            GIServicesHelper.GetServices().WithCustomProperty(name, value);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsLevelUp(int level) {
        try {
            GIServicesHelper.GetStats().EventLevelUp(level);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsStartLoading() {
        try {
            GIServicesHelper.GetStats().EventStartLoading();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsFinishLoading() {
        try {
            GIServicesHelper.GetStats().EventFinishLoading();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTutorialStart() {
        try {
            GIServicesHelper.GetStats().EventTutorialStart();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTutorialStep(String step_code ) {
        try {
            GIServicesHelper.GetStats().EventTutorialStep(step_code);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTutorialFinish() {
        try {
            GIServicesHelper.GetStats().EventTutorialFinish();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsAssetsDownloadStartWithType(
            String asset_type, 
            String extension, 
            String local_address, 
            int size, 
            int download_time) 
    {
        try {
            GIServicesHelper.GetStats().EventAssetsDownloadStartWithType
                    (asset_type, size, download_time, extension, local_address);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsAssetsDownloadFinishWithType(
            String asset_type, 
            String extension, 
            String local_address, 
            int size, 
            int download_time) 
    {
        try {
            GIServicesHelper.GetStats().EventAssetsDownloadFinishWithType
                    (asset_type, size, download_time, extension, local_address);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }        

    /**
     * A claim value of 1 reports a bonus given; any other value reports a bonus not given.
     */
    public static void jni_GigsTrackCouponClaim(String claim_name, int claim_value) {
        try {
            IntLog.d("GIAds", "Tracking coupon claim: " + claim_name + " " + claim_value);
            if (claim_value == 1) {
                GIServicesHelper.mGameplay.OnBonusGiven(claim_name);
            } else {
                GIServicesHelper.mGameplay.OnBonusWontGive(claim_name);
            }
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTestAllBasicGameEvents() {
        try {
            GIServicesHelper.GetStats().TestAllBasicGameEvents();
        }
        catch (Exception ex) {
            IntLog.d("GIAds",  "GigsTestBasicGameEvents failed: "  + ex.getMessage());
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }
    public static boolean jni_GigsRequestMagicTreat(String name) {
        try {
            return GIServicesHelper.RequestMagicTreat(name);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;
        }
    }

    public static boolean jni_GigsUseMagicTreat(String name) {
        try {
            return GIServicesHelper.UseMagicTreat(name);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;
        }
    }

    public static void jni_GigsSetLogging(boolean value) {
        try {
            GIServicesHelper.SetLogging(value);
        }
        catch (Exception ex) {
            IntLog.e("MC_dev", "jni_GigsSetLogging() failed with: " + ex.toString());
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }
    public static boolean jni_GigsGetLogging() {
        boolean result = false;
        try {
            result = GIServicesHelper.GetLogging();
        }
        catch (Exception ex) {
            IntLog.e("MC_dev", "jni_GigsGetLogging() failed with: " + ex.toString());
            SDLMain.crashlyticsLogCrashException(ex);
        }
        return result;
    }
// GIAdsTimers
    public static void jni_GiAdsTimer_EnsurePlacement(String placement) {
        try {
            GIAdsHelper.GetTimers().EnsurePlacement(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    /**
     * config is passed on unchanged, with the CUSTOM strategy.
     */
    public static void jni_GiAdsTimer_RegisterPlacement(String placement, int []config) {
        try {
            GIAdsHelper.GetTimers().RegisterPlacement(placement, AdPlacementStrategy.CUSTOM, config);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    /**
     * Malformed JSON throws JSONException, which is reported and swallowed, so no settings are
     * passed on.
     */
    public static void jni_GiAdsTimer_SetSettings(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            GIAdsHelper.GetTimers().SetTimerSettings(jo);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GiAdsTimer_PlacementsRegistered() {
        try {
            GIAdsHelper.GetTimers().PlacementsRegistered();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GiAdsTimer_Shown(String placement) {
        try {
            GIAdsHelper.GetTimers().Shown(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static boolean jni_GiAdsTimer_CanShow(String placement) {
        try {
            return GIAdsHelper.GetTimers().CanShow(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;
        }
    }

    public static boolean jni_GiAdsTimer_Qualify(String placement) {
        try {
            return GIAdsHelper.GetTimers().Qualify(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;       
        }
    }

    public static int jni_GiAdsTimer_GetTodayAmount(String placement) {
        try {
            return GIAdsHelper.GetTimers().GetTodayAmount(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return 0;       
        }
    }

    /**
     * The timer value is narrowed to int; failure gives 0.
     */
    public static int jni_GiAdsTimer_GetTimeToNext(String placement) {
        try {
            return (int)GIAdsHelper.GetTimers().GetTimeToNext(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return 0;       
        }
    }

    public static int jni_GetFirstDayOfWeek() {
        // Make it: Mon = 0, Tue = 1, ..., Sun = 6
        int firstDay = Calendar.getInstance().getFirstDayOfWeek() - 2;
        // Example: Sunday (1) gives -1 and wraps to 6, Monday (2) gives 0, and Saturday (7) gives
        // 5.
        return firstDay >= 0 ? firstDay : firstDay + 7;
    }

    // video players methods

    public static boolean jni_CanPlayVideo() {
        // False below API 23. True when no player has been created yet; otherwise the player
        // decides.
        IntLog.v("MC_dev", "jni_CanPlayVideo");

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        if (mVideoPlayer != null) {
            return mVideoPlayer.CanPlayVideo();
        }

        return true;
    }

    /**
     * The buffer reaches the UI thread through mVideoPlayerBuffer, which is cleared after use. A
     * failure is reported to native code as a "PlayFailure" event.
     */
    public static void jni_PlayVideo(String id, byte []buf) {
        IntLog.v("MC_dev", "jni_PlayVideo");

        mVideoPlayerBuffer = buf;
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    // The player is created on first use, on the UI thread like every other player
                    // call.
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.PlayVideo(mVideoPlayerBuffer);
                    mVideoPlayerBuffer = null;
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_PlayVideo() failed with: " + ex.toString());
                    mcVideoPlayerEvent("PlayFailure", "failed with: " + ex.toString(),  "" , "");
                }
            }
        });
    }

    public static void jni_StopVideo() {
        IntLog.v("MC_dev", "jni_StopVideo");

        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    // With no player created yet, stopping does nothing.
                    if (mVideoPlayer != null) mVideoPlayer.StopVideo();
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_StopVideo() failed with: " + ex.toString());
                }
            }
        });   
    }

    /**
     * The setters also create the player when it is missing, so looping, position and size can be
     * set before the first video plays.
     */
    public static void jni_SetVideoLooping(boolean loop) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.SetLooping(loop);
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_SetVideoLooping() failed with: " + ex.toString());
                }
            }
        });   
    }

    public static void jni_SetVideoPosition(final int left, final int top)  {
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.SetPosition(left, top );
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_SetVideoPosition() failed with: " + ex.toString());
                }
            }
        });
    }  
    public static void jni_SetVideoSize(final int width, final int height) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.SetSize( width, height );
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_SetVideoSize() failed with: " + ex.toString());
                }
            }
        });   
    }

    /**
     * The AB-test getters pass straight through to GIServicesHelper, using the given defaults when
     * a setting is absent.
     */
    public static boolean jni_ABTest_GetEnabled() {
        return GIServicesHelper.GetABTestEnabled();
    }

    public static String jni_ABTest_GetParams() {
        return GIServicesHelper.GetABTestParams();
    }

    public static String jni_ABTest_GetJSON() {
        return GIServicesHelper.GetABTestJSON();
    }

    public static String jni_ABTest_GetSettingString(String name, String def_value) {
        return GIServicesHelper.GetABTestSettingString(name, def_value);
    }

    public static double jni_ABTest_GetSettingDouble(String name, double def_value) {
        return GIServicesHelper.GetABTestSettingDouble(name, def_value);
    }

    public static int jni_ABTest_GetSettingInt(String name, int def_value) {
        return GIServicesHelper.GetABTestSettingInt(name, def_value);
    }    

    /**
     * A random version-4 UUID in its 36-character text form.
     */
    public static String jni_GenerateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Reads "openudid" from the preferences of another package if that package is installed.
     * Otherwise it reads the same preference name from this app. Returns the value in lower case,
     * or "" when it is absent or any error occurs.
     */
    public static String jni_GetOpenUUID() {
        String result = "";
        try {
            Context uuidcontext = SDLActivity.mSingleton.getApplicationContext();
            try {
                uuidcontext = uuidcontext.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
            }
            catch(PackageManager.NameNotFoundException ex) {
                IntLog.d("MC_dev", "jni_GetOpenUUID() No OpenUUID package");
            }
            SharedPreferences prefs = uuidcontext.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
            String udid = prefs.getString("openudid", null);
            if (udid != null)
                result = udid.toLowerCase();
        }
        catch (Exception ex) {
            IntLog.e("MC_dev", "jni_GetOpenUUID() failed with: " + ex.toString());
        }

        return result;
    }    

    /**
     * "" when no load timing has been recorded.
     */
    public static String jni_GetLoadTimers() {
        if (SDLActivity.loadTiming != null)
            return SDLActivity.loadTiming.getData();
        else 
            return "";
    }

// Game Services
    public static void SignOutGPGS() {
        // Signs out or in only when the current state differs, so a repeated call does nothing.
        if (PlayServiceHelper.IsSigned()) PlayServiceHelper.SignOut();
    }

    public static void SignInGPGS() {
        if (!PlayServiceHelper.IsSigned()) PlayServiceHelper.SignIn();
    }

	/**
	 * Uses the GS notification path when it is enabled, otherwise queues a status-bar
	 * notification. category is passed on only on the GS path.
	 */
	public static void pushNotification(String text, int delay, int badge, int category, String intent, String reward) {
		IntLog.d("MC_dev", "pushNotification from game: " +text+" after: "+delay+", category: "+category);

		if ( pushNotificationFyber(text, delay, badge, category, intent, reward) ) {
			String gs = "using ginotifications";
			IntLog.d("MC_dev", "pushNotification from game: " +gs);

		} else {
			StatusBarNotifications.AddNotification(text, badge, delay, 0, 0, intent, reward);
			String sb = "using statusBarNotifications";
			IntLog.d("MC_dev", "pushNotification from game: " +sb);
		}

	}

	/**
	 * intent and reward go into the payload only when non-empty. Returns true whenever this path
	 * is enabled, which also keeps the caller from using the status-bar path.
	 */
	private static boolean pushNotificationFyber(String text, int delay, int badge, int category, String intent, String reward) {
		boolean result  = false;
		if (isNotificationsEnabledFyber()) {
			HashMap<String, String> payload = new HashMap<String, String>();

			if ( !(intent == null || intent.isEmpty()) ) {
				payload.put("intent", intent);
			}

			if ( !(reward == null || reward.isEmpty()) ) {
				payload.put("reward", reward);
			}

			if (GIServicesHelper.mNotifications != null) {
				GIServicesHelper.mNotifications.AddNotification(text, badge, delay, 0, 0, category, payload);
			}

			result = true;
		}
		return result;
	}

	/**
	 * Flushes queued notifications through whichever path pushNotification would choose.
	 */
	public static void pushStart() {
		IntLog.d("MC_dev", "pushStart from game");

		if ( pushStartFyber() ) {
			String gs = "using ginotifications";
			IntLog.d("MC_dev", "pushStart from game: " +gs);
		} else {
			StatusBarNotifications.FlushNotifications(SDLActivity.mSingleton);
			String sb = "using statusBarNotifications";
			IntLog.d("MC_dev", "pushStart from game: " +sb);
		}

	}

	private static boolean pushStartFyber() {
		boolean result = false;
		if (isNotificationsEnabledFyber()) {
			if (GIServicesHelper.mNotifications != null) {
				GIServicesHelper.mNotifications.FlushNotifications(SDLActivity.mSingleton, BillingReceiver.class);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Clears notifications through the same choice of path.
	 */
	public static void pushClear() {
		IntLog.d("MC_dev", "pushClear from game");

		if ( pushClearFyber() ) {
			String gs = "using ginotifications";
			IntLog.d("MC_dev", "pushClear from game: " +gs);
		} else {
			StatusBarNotifications.ClearNotifications(SDLActivity.mSingleton);
			String sb = "using statusBarNotifications";
			IntLog.d("MC_dev", "pushClear from game: " +sb);
		}
	}

	private static boolean pushClearFyber() {
		boolean result = false;
		if (isNotificationsEnabledFyber()) {
			if (GIServicesHelper.mNotifications != null) {
				GSNotifications.ClearNotifications(SDLActivity.mSingleton);
			}
			result = true;
		}
		return result;
	}

	/**
	 * Enabled when the notification service reports itself enabled and "auto.int.notifications" in
	 * the activity's own preferences is 1. A missing key also counts as 1.
	 */
	private static boolean isNotificationsEnabledFyber() {
		return GSNotifications.IsEnabled() && GetSetting_Int("auto.int.notifications", "", 1) == 1;
	}

	public static void	faqRequest()	{		SDLActivity.faqRequest();		}

	/**
	 * These one-liners forward crash-reporting keys and logs to TwitFabric unchanged.
	 */
	public static void	crashlyticsSetUserGUID(String guid)	{		TwitFabric.CrashlyticsSetUserGUID(guid);		}
	public static void	crashlyticsSetKeyInt(String key, int value)	{		TwitFabric.CrashlyticsSetKeyInt(key, value);		}
	public static void	crashlyticsSetKeyString(String key, String value)	{		TwitFabric.CrashlyticsSetKeyString(key, value);		}
	public static void	crashlyticsLogInfo(String message)	{		TwitFabric.CrashlyticsLogInfo(message);		}
	public static void	crashlyticsLogCrashError(String message)	{		TwitFabric.CrashlyticsLogCrashError(message);		}
	public static void	crashlyticsLogCrashException(Throwable exception)	{		TwitFabric.CrashlyticsLogCrashException(exception);		}

	public static void UserGUIDUpdated(String guid)
	{
		ReferralHelper.UserGUIDUpdated(guid);
	}

	/**
	 * With a GUID, deletes save_<guid>.bin and save_<guid>.binprev; with an empty one, deletes
	 * save.bin and save.binprev. Missing files are ignored.
	 */
	public static void removeSaveFiles(String guid) {
		if (guid.length() > 0) {
			SDLActivity.mSingleton.deleteFile("save_" + guid + ".bin");
			SDLActivity.mSingleton.deleteFile("save_" + guid + ".binprev");
		} else {
			SDLActivity.mSingleton.deleteFile("save.bin");
			SDLActivity.mSingleton.deleteFile("save.binprev");
		}
	}
	
	/**
	 * Last level written by playerLevelInfo or playerLevelInfo2; 0 if none was written or reading
	 * fails.
	 */
	public static int getPlayerLevel() {
		try {
			SharedPreferences userPrefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
			int Level = userPrefs.getInt("MC_level", 0);
			IntLog.d("MC_dev", "getPlayerLevel returned: " + Level);
			return Level;
		} catch(Exception e) {
			return 0;
		}
	}

	public static void gameLoaded() {
		IntLog.d("MC_dev", "gameLoaded");
	}

	/**
	 * An empty file name selects the activity's own private preferences. Exceptions, such as a
	 * type mismatch for the key, are reported and the default is returned. All the setting helpers
	 * below follow the same file rule.
	 */
	static public int GetSetting_Int(String key, String file, int def) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			return settings.getInt(key, def);
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
			return def;
		}
	}
	static public boolean GetSetting_Bool(String key, String file, boolean def) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			return settings.getBoolean(key, def);
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
			return def;
		}
	}
	static public String GetSetting_String(String key, String file, String def) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			return settings.getString(key, def);
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
			return def;
		}
	}

	/**
	 * apply() updates the in-memory values at once and writes to disk in the background, so a read
	 * straight after sees the new value.
	 */
	static public void SetSetting_Int(String key, String file, int value) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			editor.apply();
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
		}
	}

	static public void SetSetting_Bool(String key, String file, boolean value) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			editor.apply();
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
		}
	}

	static public void SetSetting_String(String key, String file, String value) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			editor.apply();
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
		}
	}

	/**
	 * Removing a key that is not there changes nothing.
	 */
	static public void RemoveSetting(String key, String file) {
		try {
			SharedPreferences settings;
			if (file.equals(""))
				settings = SDLActivity.mSingleton.getPreferences(Context.MODE_PRIVATE);
			else
				settings = SDLActivity.mSingleton.getSharedPreferences(file, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove(key);
			editor.apply();
		} catch ( Exception ex ) {
			crashlyticsLogCrashException(ex);
		}
	}

	/**
	 * Forwards the request to the activity after logging its number and URL.
	 */
	static public void  blogRequest(int x, int y, int w, int h, int num, String url) {
		IntLog.d("MC_dev", "Blog req1: " + num + "url: "+url);
		SDLActivity.blogRequest(x, y, w, h, num, url);
	}
	
	static public void Upgr_SetGameState(int state) {
		AutoUpgrade.SetGameState(state);
	}

	static public void textInputRequest(String text) {
		SDLActivity.mSingleton.textInputRequest(text);
	}

	/**
	 * 1 only for the plain "armeabi" ABI.
	 */
	static public int isLowPerformanceDevice() {
		return (Build.CPU_ABI.equals("armeabi") ? 1 : 0);
	}

	/**
	 * The two billing callbacks tell the activity's item observer that a result arrived: a flag
	 * for the first, and the pay ID for the server runner.
	 */
	static public void billingReceived() {
		SDLActivity.mSingleton.mItemObserver.received = true;
	}
	static public void billingServerReceived(int payid) {
		  SDLActivity.mSingleton.mItemObserver.serverRunner.Received(payid);
	}

	/**
	 * Stores the pixels as a w-by-h ARGB bitmap for the post and screenshot helpers. pix must hold
	 * at least w * h values.
	 */
	static public void savePicture(int[] pix, int w, int h) {
		b = Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Only target 0 is handled: a full-quality JPEG at Pictures/rtk.jpg on external storage, or
	 * Download/rtk.jpg if the first cannot be opened.
	 */
	static public void postPicture(int where) {
		if (where == 0) {
			File filepath = Environment.getExternalStorageDirectory();
			FileOutputStream outStream;
			try {
				outStream = new FileOutputStream(filepath.getAbsolutePath() + "/Pictures/rtk.jpg");
				b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			} catch (FileNotFoundException e) {
				try {
					outStream = new FileOutputStream(filepath.getAbsolutePath() + "/Download/rtk.jpg");
					b.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				} catch (FileNotFoundException ee) {
					ee.printStackTrace();
				}
			}
		}
	}

 	/**
 	 * The items string is stored as given under "MC_items" in "MyCountry_items".
 	 */
 	static public void playerItems(String items) {
		try {
			SharedPreferences userPrefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_items", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putString("MC_items", items);
            editor.apply();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The old level is read first, defaulting to 1, so level-up events fire only when the stored
	 * level changes. Example: nothing stored and level 1 sends nothing; a later call with level 2
	 * sends one event to the referral helper and the stats service.
	 */
	static public void playerLevelInfo2(int XP, int level, String platinum) {
		try {
			int oldLevel = GetSetting_Int("MC_level", "MyCountry_level", 1);

			SharedPreferences userPrefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userPrefs.edit();
            editor.putInt("MC_level", level);
            editor.putInt("MC_exp", XP);
            editor.putString("MC_playerinfo", platinum);
			 editor.apply();  
			 IntLog.d("REF", "Set level called: "+level);

			 // The stats event is skipped when no stats service exists, but the referral event is
			 // still sent.
			 if (oldLevel != level) {
				 ReferralHelper.OnLevelUpEvent(level);
				 Stats stats = GIServicesHelper.GetStats();
				 if (stats != null)
					 stats.EventLevelUp(level);
			 }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores a wider snapshot of player stats in the same "MyCountry_level" file and fires no
	 * level-up events.
	 */
	static public void playerLevelInfo(int XP, int level, int GD, int CB, int lumber, int rocks, int food, int planks, int stones,
			int meat, int sausage, int oil, int earned, int spent, String bisRating, String armyRating) {
		IntLog.d("REF", "Set level2 called: "+level);
		try {
			SharedPreferences userPrefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_level", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = userPrefs.edit();
	        editor.putInt("MC_level", level);
	        editor.putInt("MC_exp", XP);
	        editor.putInt("MC_gd", GD);
	        editor.putInt("MC_cb", CB);
	        editor.putInt("MC_lumber", lumber);
	        editor.putInt("MC_rocks", rocks);
	        editor.putInt("MC_food", food);
	        editor.putInt("MC_planks", planks);
	        editor.putInt("MC_stones", stones);
	        editor.putInt("MC_meat", meat);
	        editor.putInt("MC_sausage", sausage);
	        editor.putInt("MC_oil", oil);
	        editor.putInt("MC_earned", earned);
	        editor.putInt("MC_spent", spent);
	        editor.putString("MC_bisrating", bisRating);
	        editor.putString("MC_armyrating", armyRating);
	        editor.apply();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The low half is masked to 32 unsigned bits so its sign cannot fill the high half. Example:
	 * lowPart -1 and highPart 1 give 0x1FFFFFFFF, which is 8,589,934,591.
	 */
	public static void setLastGUID(int lowPart, int highPart)
	{
		mLastLoadedCityGUID = (lowPart & 0xFFFFFFFFL) | ((long) highPart << 32); 
	}
	
	public static void sendTasks(byte[] data1, byte[] data2, int high3, int low3, int high4, String data5, int high6, int low6) {
	}
	
	public static void GiveAchivementNow(String id)
	{
		PlayServiceHelper.GiveAchivementNow(id);
	}
	
	public static void GiveAchivement(String id)
	{
		PlayServiceHelper.GiveAchivement(id);
	}
	
	/**
	 * 0 shows achievements, 1 shows leaderboards, and 2 calls PlayServiceHelper.SignInOut. Other
	 * values do nothing.
	 */
	public static void OpenAchivements(int tab)
	{
		if (tab==0)
			PlayServiceHelper.ShowAchievements();
		if (tab==1)
			PlayServiceHelper.ShowLeaderboards();
		
		if (tab==2)
			PlayServiceHelper.SignInOut();
	}
	
	public static int IsSigned()
	{
		return PlayServiceHelper.IsSigned()?1:0;		
	}
	
	public static void FlowGameCurrency(int amount, int type, int currency) 
	{
	}
	
	public static void levelUpEvent(int level)
	{
	}
	
	public static int GetGameType()
	{
		return 0;
	}
	
	public static void OnNotifications() {
	}
	
	/**
	 * Declarations implemented in the native library. Java reaches the engine through them, and
	 * several callbacks above, such as the text listeners, guard their calls with mainInit.
	 */
	public static native void startTest(int test);
	public static native void mcSetBonus(int type, int value);
	public static native void mcNativeBiling(int id1, int id2, int id3, int id4,  int cost);
	public static native void mcBonusesAdded();
	public static native void mcSetFriendCount(int count);
	public static native void mcSendItemRequest(String friend);
	public static native void mcCancelItemRequest(String friend, int gid, int state);
	public static native void mcReportItemRequest(int gid, String friend, String ids);
	public static native void mcShareFBFeed(String message);
	public static native void mcOnTextInput(String text);
	public static native void mcTrimMemory(int level);

	public static native void mcGotoFriend(long id, int friend);
	public static native void mcAttackFriend(long id, int friend);

	public native static void  mcFullPauseEvent(int inBackground);
	public native static void  mcLoadedDataOrImage(int id);
	public native static void  mcOnConnectionChanged(boolean connected) ;
	public native static void  mcSetAvailableLanguage(int languages);

	public native static void mcGiMagicEvent(String title, String type, String subtype, String reward);
	public native static void mcCampaignEvent(String data);
	public native static void mcSetUnobscuredRect(int top, int left, int bottom, int right);
	
	public native static void mcDiscoveryEvent(int event, String prev, String last, String parent, String data);
	
	public static native void mcUpdateCalendar(int year, int day_of_year, int hour_of_day);
	public static native void mcSetThousandsDelimeter(int delimiter);
	
	public static native void mcPayedForItem(String payment, int param2, int param3, int param4);

	public static native void mcSetFacebookToggleState(int startEnableTW);
	public static native void mcSetTwitterToggleState(int startEnableTW);

	public static native void mcFyberEvent(String eventName, int rewardCount);
	
	public native static void mcVideoPlayerEvent(String title, String reason, String data, String extra);
	public native static void mcStreamingEvent(String title, String reason, String data, String extra);

	public native static void mcPauseEvent(int inBackground);
	
	public native static void mcPauseSounds(int paused);
	
	public static native void mcSetFriendStatus(int FacebookId, int state, int inited);

	public static native void mcShareCoupon(int couponId, int facebook);

	public static native void mcSetVisitingName(String name);
	
	public native static void mcNearbyEvent(String title, String reason, String data, String extra);

	public static native void mcRenderRestore();
	public static native void mcRenderSuspend();

	public static native void FBDidSignIn(int result);
	public static native void FBMakeRequestFinished(String response, int requestId, int resultCode);
	public static native void FBReauthWithPermissionFinished(String permission, int result);
	public static native void RegisterAssetManager(AssetManager assetManager);
	public static native void SetCurrentLoggedUser(String userId, int type);
	public static native void TWDidSignIn(int result);
	public static native void TWOnResponse(int requestId, String response, int resultCode);
	/**
	 * Receives the complete content of each file loaded by loadFile.
	 */
	public static native void fetchFile(byte[] data);

	public static native void mcClosedPost();
	public static native void mcFacebookFriendFinderResult(int requestId, boolean success, String message);
	public static native void mcFacebookShareLinkResult(int requestId, boolean success, String message);
	public native static void mcFacebookStreamingEvent(String title, String reason, String data, String extra);
	public static native void mcFacebookUploadGamingImageResult(int requestId, boolean success, String message);
	public static native void mcFacebookUploadGamingVideoResult(int requestId, boolean success, String message);
	public static native int mcGetBufferHeight();
	public static native int mcGetBufferWidth();
	public static native void mcNativeCloseWindow();
	public static native void mcNativeFbLikeClicked(int id);
	public static native void mcNativeTouch(int action, float x, float y, float pressure, int pointerId);
	public static native void mcNewIntent(String data);
	public static native void mcOnNativeJSON(String json);
	public static native void mcOnNetworkChanged();
	public static native void mcOnTextBackspace();
	public static native void mcOnTextChange(int id, String text);
	public static native void mcOnTextFocus(int id, int focused);
	public static native void mcPrepareExit();
	public static native void mcResize(int width, int height);
	public static native void mcSaveReplacedExit();
	public static native void mcScreenEvent(int event);
	/**
	 * Numeric flag messages to native code. This file sends 1000 for a high-density screen, 789
	 * after the splash video, and 1432 once the surface is visible again.
	 */
	public static native void mcSetFlags(int flag, int value);
	public static native void mcSetGUID(int guidLow, int guidHigh);
	public static native void mcSetLanguage(int language, int variant);
	public static native void mcSetViewRect(int left, int top, int right, int bottom);
	public static native void mcSignedOutGPGS();
	public static native void mcStreamingAudioData(byte[] data, long timestamp);
	public static native void mcStreamingCameraCaptureDataYuv420(byte[] yData, int yRowStride, int yPixelStride,
			byte[] uData, int uRowStride, int uPixelStride, byte[] vData, int vRowStride, int vPixelStride, int width, int height);
	public static native void mcStreamingNotification();
	public static native void mcStreamingVideoData(byte[] data, long timestamp);
	public static native void mcWebViewDismissed();
	public static native void mcWebViewLoaded(String url, int status);
	public static native void mcWebViewRedirect(String url);

	public static native void onConnectionRestart();
	public static native void onConnectionRetry();
	public static native void onErrorRestart();
	public static native void registerEnv(Object env);
	public static native void runUpdateThread();
	public static native void setNotificationReward(String reward);
	public static native void setPlatformSocnet(int socnet);
		
	public static void jni_TWReplyTo(String str, String str2, int i) 
	{
		
	}
	
	public static void jni_LogCBSpent(String str, int i1, int i2) 
	{
		
	}
	
	public static void mcCallLoginChineese() 
	{
		
	}
	
    /**
     * Fixed answers: 3600 seconds and an amount of 1000.
     */
    public static int jni_GiAdsTimer_GetTimeToNextFull(String str)
    {
    	return 60*60;
    }

    public static int jni_GiAdsTimer_GetTotalAmount(String str)
    {
    	return 1000;
    }
    
    /**
     * These return constants only: false, 0 or null.
     */
    public static boolean jni_Leia_IsAvailable(){
     	return false;
      }

      public static void jni_Leia_Enable3D(){
    	  
      }

      public static void jni_Leia_Disable3D(){
    	  
      }
      
      public static int jni_Leia_GetSystemDisparity(){
    	return 0;
      }

      public static int[] jni_Leia_GetViewResolution(){

         return null;
      }

      public static int[] jni_Leia_GetNumAvailableViews(){

         return null;
      }
      public static int[] jni_Leia_GetScreenResolution(){

         return null;
      }
      
      public static float jni_Leia_GetAlignmentOffset(){
          
          return 0;
       }
      public static float[] jni_Leia_GetViewSharpening(){

          return null;
       }

	public static void ShowAmazonAchievements() {
		
	}
	
	public static String jni_getDispDiscounted(String key, int discOld, int discNew)
	{
		String result = "";
		return result;
	}
	public static byte[] jni_httpGetBuffer(String path)
	{
		byte[] result = null;
		return result;
	}
	
	public static void EvtCall_ToggleEvent(int params)
	{
	}

      
	/**
	 * Receives 1 for the positive and 0 for the negative button of jni_ShowAlertDialog.
	 */
	public static native void onAlertDialogButton(int buttonIndex);

	public static void SetServerTS(int servertsec)
	{
	}

	public static void pushStats(int files_cnt, int db_bytes, int images_bytes, int avail_bytes)
	{
	}

	public static native void registerDesc(byte[] data, int len);

	// Text field that reports backspace presses to the native side and drops focus on Back
	private class ManagedEditText extends EditText {
		/**
		 * As a non-static inner class, each instance needs an enclosing SDLMain, which the
		 * creating code in run() supplies.
		 */
		public ManagedEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ManagedEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ManagedEditText(Context context) {
			super(context);
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo info) {
			// Wraps the framework's connection so key and delete events are seen first, then
			// passed on unchanged.
			return new ManagedInputConnection(super.onCreateInputConnection(info), true);
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
			// Back is caught on key release, before the keyboard handles it, and only clears
			// focus; the event still continues to normal handling.
			if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				clearFocus();
			}
			return super.dispatchKeyEventPreIme(event);
		}

		private class ManagedInputConnection extends InputConnectionWrapper {
			public ManagedInputConnection(InputConnection target, boolean mutable) {
				super(target, mutable);
			}

			@Override
			public boolean sendKeyEvent(KeyEvent event) {
				// Reported on key release only, so each press counts once, and only while the
				// engine is running.
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL && SDLMain.mainInit) {
					SDLMain.mcOnTextBackspace();
				}
				return super.sendKeyEvent(event);
			}

			// Some keyboards delete a single character this way instead of sending a key event
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				// Only a one-character delete before the cursor counts as a backspace. Larger or
				// forward deletions are passed on without a report.
				if (beforeLength == 1 && afterLength == 0 && SDLMain.mainInit) {
					SDLMain.mcOnTextBackspace();
				}
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		}
	}
}
