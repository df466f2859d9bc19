package com.elravo.cloudraiders;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.widget.EditText;

import com.facebook.share.widget.LikeView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

class SDLMain implements Runnable {

	static class NativeFbLike
	{
		public int ID;
		LikeView button;
		int h;
		int visible;
		int w;
		int x;
		int y;
	}

	static class NativeText
	{
		public int ID;
		EditText b1;
		int h;
		int visible;
		int w;
		int x;
		int y;
	}

	static public final int EXPANSION_MAIN_ID = 1;
	static public final int EXPANSION_PATCH_ID = 2;
	private static final char[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
	
	private static boolean isGlobalUpdateInProgress = false;
	private static Thread updateThread2;
	private static boolean resetUpdateTime = false;
	
	private static Thread registrationThread;

	public static Bitmap b;
	public static ArrayList<Boolean> editBoxFree;
	public static ArrayList<EditText> editBoxes;
	public static int[] failedUpdateVersions;
	private static ArrayList<LikeView> fbLikes;
	public static boolean lastFriendFocus;
	public static boolean mRewriteUser;
	private static VideoPlayer mVideoPlayer;
	private static byte[] mVideoPlayerBuffer;
	public static boolean mainInit;
	private static ArrayList<NativeFbLike> nativeFbLikes;
	private static ArrayList<NativeText> nativeTexts;
	public static int bonusCB = 0;
	public static int bonusGold = 0;
	public static boolean g_GettingSaveInProgress = false;
	private static Map<Object, String> mp = new HashMap<>();
	public static int activeNativeFbLike = 0;
	protected static boolean mVideoEnded = false;
	protected static int mPendingOrientation = -2;
	protected static boolean mSurfaceCreated = false;
	public static boolean isRestarting = false;
	public static boolean isSaveRestart = false;
	public static volatile boolean isDestroying = false;
	public static String gPendingErrorTitle = null;
	public static String gPendingErrorMessage = null;
	public static String gPendingErrorButtonText = null;
	private static int nextFbLikeId = 1;
	public static SparseArray<ServiceAdvertisingHelper> mServiceAdvertisers = new SparseArray<>();
	public static SparseArray<ServiceDiscoveryHelper> mServiceDiscoverers = new SparseArray<>();
	public static long mLastLoadedCityGUID = 0L;

	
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
	
	public static void mcUpdateFriendStatus(long id_encoded, int status)
	{
		int index = (int)(id_encoded & ((1 << 8) - 1));
		int id_type = (int)((id_encoded >> 16) & ((1 << 8) - 1));
		mcSetFriendStatus(index, id_type, status);
	}
	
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
	
	
	public static void GrabLanguage() {
		
		IntLog.d("MC_dev", "Grabbing current language");
		String getlanguage = Locale.getDefault().getLanguage();
		IntLog.d("MC_dev", "Got locale: " + getlanguage);
		String country_code = "";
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
		if (displaymetrics.densityDpi >= 280 || displaymetrics.density >= 2.0f)
		{
			// high-density display
			mcSetFlags(1000, 1);
			SDLActivity.isXHighDPI = true;
		}
		
		SharedPreferences myCountry = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
		int selected_language = 0;
		boolean isContain = false;
		if (myCountry.contains("selected_language"))
		{
			isContain = true;
			selected_language = myCountry.getInt("selected_language", 0);
		}
		String dis_lang2 = myCountry.getString("dis_lang2", "");
		String[] disabled_languages = dis_lang2.split("~");
		IntLog.d("MC_dev", "dis_lang2: " + dis_lang2);
		IntLog.d("MC_dev", "length: " + disabled_languages.length);
				
		for (int i=0; i<disabled_languages.length; ++i)
		{
			IntLog.d("MC_dev", "disabled lang: " + disabled_languages[i]);
		}
		if (getlanguage.equalsIgnoreCase("ru"))
		{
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
		IntLog.d("MC_dev", "setting language " + selected_language + " and exists: " + isContain);
		mcSetLanguage(selected_language, isContain ? 1 : 0);
	}

	public static int ReadInt(InputStream stream) throws IOException
	{
		int b1 = stream.read();
        int b2 = stream.read();
        int b3 = stream.read();
        int b4 = stream.read();
        
        return (b1 << 24) | (b3 << 8) | (b2 << 16) | b4;
	}

	public static void loadFile(String name, int location, int flags, int offset, int size)
	{
		if(location == 1)	//gzipped file from internal storage
		{
			try
			{
				IntLog.d("MC_dev", "loadFile: trying to load (local file) " + name);
				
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
				String[] temp = name.split("\\/");
				String nearname = "up_"+temp[1];
				File file = SDLActivity.mSingleton.getFileStreamPath(nearname);
				if(file.exists() == true)
				{
					if(failedUpdateVersions == null)
					{
						SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_flags", Context.MODE_PRIVATE);
						String failed_versions = prefs.getString("failed_versions", "");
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
					if(blob != null)
					{
						fetchFile(blob);
						return;
					}
				}
			}
			
			try {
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

    private static BlobDescriptor[] blobs;
    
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
	
	public static byte[] encrypt(String source, String encrypt_key) {
		byte[] encrypted = new byte[source.length()];
		for (int i = 0; i < source.length(); ++i)
		{
			encrypted[i] = (byte)(source.charAt(i) ^ encrypt_key.charAt(i % encrypt_key.length()));
		}
		return encrypted;
	}
	
	public static byte[] encrypt(byte[] source, String encrypt_key) {
		byte[] encrypted = new byte[source.length];
		for (int i = 0; i < source.length; ++i)
		{
			encrypted[i] = (byte)(source[i] ^ encrypt_key.charAt(i % encrypt_key.length()));
		}
		return encrypted;
	}
	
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
	
	public static int getStoragePathSpace(int internal)
	{		
		if (android.os.Build.VERSION.SDK_INT < 9)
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
}
