package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.facebook.share.widget.LikeView;
import com.jalnolix.gsnotifications.GSNotifications;
import com.jalnolix.gsservices.stats.Stats;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

class SDLMain implements Runnable {
	public static boolean mainInit;
	public static Bitmap b;

	public static void pushNotification(String text, int delay, int badge, int category, String intj, String intd) {
		IntLog.d("MC_dev", "pushNotification from game: " +text+" after: "+delay+", category: "+category);

		if ( pushNotificationFyber(text, delay, badge, category, intj, intd) ) {
			String gs = "using ginotifications";
			IntLog.d("MC_dev", "pushNotification from game: " +gs);

		} else {
			StatusBarNotifications.AddNotification(text, badge, delay, 0, 0, intj, intd);
			String sb = "using statusBarNotifications";
			IntLog.d("MC_dev", "pushNotification from game: " +sb);
		}

	}

	private static boolean pushNotificationFyber(String text, int dfromnow, int b, int category, String intj, String intd) {
		boolean result  = false;
		if (isNotificationsEnabledFyber()) {
			HashMap<String, String> atcnd = new HashMap<String, String>();

			if ( !(intj == null || intj.isEmpty()) ) {
				atcnd.put("intent", intj);
			}

			if ( !(intd == null || intd.isEmpty()) ) {
				atcnd.put("reward", intd);
			}

			if (GIServicesHelper.mNotifications != null) {
				GIServicesHelper.mNotifications.AddNotification(text, b, dfromnow, 0, 0, category, atcnd);
			}

			result = true;
		}
		return result;
	}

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

	private static boolean isNotificationsEnabledFyber() {
		return GSNotifications.IsEnabled() && GetSetting_Int("auto.int.notifications", "", 1) == 1;
	}

	public static void	faqRequest()	{		SDLActivity.faqRequest();		}

	public static void	crashlyticsSetUserGUID(String guid)	{		TwitFabric.CrashlyticsSetUserGUID(guid);		}
	public static void	crashlyticsSetKeyInt(String key, int value)	{		TwitFabric.CrashlyticsSetKeyInt(key, value);		}
	public static void	crashlyticsSetKeyString(String key, String value)	{		TwitFabric.CrashlyticsSetKeyString(key, value);		}
	public static void	crashlyticsLogInfo(String message)	{		TwitFabric.CrashlyticsLogInfo(message);		}
	public static void	crashlyticsLogCrashError(String message)	{		TwitFabric.CrashlyticsLogCrashError(message);		}
	public static void	crashlyticsLogCrashException(Throwable exception)	{		TwitFabric.CrashlyticsLogCrashException(exception);		}

	public static void UserGUIDUpdated(String fgm)
	{
		ReferralHelper.UserGUIDUpdated(fgm);
	}

	public static void removeSaveFiles(String guid) {
		if (guid.length() > 0) {
			SDLActivity.mSingleton.deleteFile("save_" + guid + ".bin");
			SDLActivity.mSingleton.deleteFile("save_" + guid + ".binprev");
		} else {
			SDLActivity.mSingleton.deleteFile("save.bin");
			SDLActivity.mSingleton.deleteFile("save.binprev");
		}
	}
	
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

	static public void  blogRequest(int Position, int boplus, int boplusx, int end, int type, String url) {
		IntLog.d("MC_dev", "Blog req1: " + type + "url: "+url);
		SDLActivity.blogRequest(Position, boplus, boplusx, end, type, url);
	}
	
	static public void Upgr_SetGameState(int state) {
		AutoUpgrade.SetGameState(state);
	}

	static public void textInputRequest(String text) {
		SDLActivity.mSingleton.textInputRequest(text);
	}

	static public int isLowPerformanceDevice() {
		return (Build.CPU_ABI.equals("armeabi") ? 1 : 0);
	}

	static public void billingReceived() {
		SDLActivity.mSingleton.mItemObserver.received = true;
	}
	static public void billingServerReceived(int payid) {
		  SDLActivity.mSingleton.mItemObserver.serverRunner.Received(payid);
	}

	static public void savePicture(int[] pix, int w, int h) {
		b = Bitmap.createBitmap(pix, w, h, Bitmap.Config.ARGB_8888);
	}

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

	static public void playerLevelInfo(int XP, int level, int GD, int CB, int lumber, int rocks, int food, int planks, int stones,
			int meat, int sausage, int oil, int earned, int multissp_topspentr, String multissp_topspentitem, String multissp_airact) {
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
	        editor.putInt("MC_spent", multissp_topspentr);
	        editor.putString("MC_bisrating", multissp_topspentitem);
	        editor.putString("MC_armyrating", multissp_airact);
	        editor.apply();  
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static public long mLastLoadedCityGUID = 0;
	
	public static void setLastGUID(int lowPart, int highPart)
	{
		mLastLoadedCityGUID = lowPart | highPart << 16; 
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
	
    public static int jni_GiAdsTimer_GetTimeToNextFull(String str)
    {
    	return 60*60;
    }

    public static int jni_GiAdsTimer_GetTotalAmount(String str)
    {
    	return 1000;
    }
    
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

      
	public static native void onAlertDialogButton(int buttonIndex);

	public static void SetServerTS(int servertsec)
	{
	}

	public static void pushStats(int files_cnt, int db_bytes, int images_bytes, int avail_bytes)
	{
	}

	public static native void registerDesc(byte[] data, int len);

	static class NativeFbLike {
		public int ID;
		LikeView button;
		int h;
		int visible;
		int w;
		int x;
		int y;
	}

	// Text field that reports backspace presses to the native side and drops focus on Back
	private class ManagedEditText extends EditText {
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
			return new ManagedInputConnection(super.onCreateInputConnection(info), true);
		}

		@Override
		public boolean dispatchKeyEventPreIme(KeyEvent event) {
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
				if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DEL && SDLMain.mainInit) {
					SDLMain.mcOnTextBackspace();
				}
				return super.sendKeyEvent(event);
			}

			// Some keyboards delete a single character this way instead of sending a key event
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				if (beforeLength == 1 && afterLength == 0 && SDLMain.mainInit) {
					SDLMain.mcOnTextBackspace();
				}
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		}
	}

	static class NativeText {
		public int ID;
		EditText b1;
		int h;
		int visible;
		int w;
		int x;
		int y;
	}

	private static class BlobDescriptor {
		public String name;
		public RandomAccessFile file;
		public int headerSize;

		BlobDescriptor(String name, int headerSize) {
			this.name = name;
			file = null;
			this.headerSize = headerSize;
		}
	}
}
