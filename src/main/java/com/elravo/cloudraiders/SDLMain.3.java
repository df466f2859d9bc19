package com.elravo.cloudraiders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import com.jalnolix.gsservices.billing.GSPay;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Map;

class SDLMain implements Runnable
{
    protected static boolean mVideoEnded = false;

    public static String gPendingErrorTitle = null;
    public static String gPendingErrorMessage = null;
    public static String gPendingErrorButtonText = null;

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

    public static void jni_TryToRestore()
    {
        SDLActivity.mSurface.Restore();
    }

    public static boolean jni_IsValidRenderContext()
    {
        return SDLActivity.mSurface.HasActiveContext();
    }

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
				builder.setButton(DialogInterface.BUTTON_POSITIVE, button, new DialogInterface.OnClickListener() {
	    	        public void onClick(DialogInterface dialog, int id) {
	    	        	onAlertDialogButton(1);
	    	        }
                });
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

	public static void jni_LoginToFB(int ui, String permissions)
	{
        IntLog.d("MC_dev", "jni_LoginToFB: FB authorize and login: ui " + ui + " permissions " + permissions);
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.Login(ui==1, permissions);
	}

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
            SDLActivity.mSingleton.mFB.ShareLinkToMessenger(title, link);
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

    public static void jni_FB_LaunchFriendFinder(int requestId)
    {
        if (SDLActivity.mSingleton.mFB != null)
            SDLActivity.mSingleton.mFB.LaunchFriendFinder(requestId);
        else
            mcFacebookFriendFinderResult(requestId, false, "FB interface wasn't created");
    }

    public static Bitmap photoBitmap;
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
            SDLActivity.mSingleton.mFB.UploadGamingVideo(videoPath, title, requestid);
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

    public static void jni_Logging(String tag, String param1, String param2, int param3, int back)
    {
        GlobalLog.Log(tag, param1, param2, param3, back==0?false:true);
    }

    public static void jni_AddIgnoredLogParam(String param)
    {
        GlobalLog.AddIgnoredParam(param);
    }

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

    public static void jni_SetProcessPayments(boolean value)
    {
        SDLActivity.processPayments = value;
    }
    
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
    		if (!ret.equals(""))
    		{
    			ret += "|";
    		}
    		ret += entry.getKey() + "=" + entry.getValue().toString();
    	}
    	
    	
    	return ret;
    }
    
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
    
    public static int jni_getDensityPercent()
    {
    	int ret = 0;
    	
    	try {
    		DisplayMetrics m = new DisplayMetrics();
    		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(m);
    		ret = (int)m.density*100;
    	} catch (Exception ex) {
    		
    	}
    	return ret;
    }
    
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
}
