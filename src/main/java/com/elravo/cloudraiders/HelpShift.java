/*
 * Wraps the Helpshift support SDK behind static calls the game uses to open the FAQ list, a single
 * FAQ, an FAQ section or a support conversation. Init stores the Application and runs EnsureInit,
 * which installs the SDK at most once and only on API 16 or newer. Each screen call runs
 * EnsureInit again on the UI thread, so a skipped or failed install is retried there. A push token
 * that arrives before install is parked in mAPID and registered at the end of install. Callers
 * build metadata between ClearMetaData and a screen call, and GetMetadata packs it for the SDK.
 */
package com.elravo.cloudraiders;

import android.app.Application;
import android.os.Build;

import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class HelpShift {
	/**
	 * Set only after Core.install returns without throwing, so a failed install is retried by the
	 * next EnsureInit.
	 */
	private static boolean mInited = false;
	private static Application mApplication;  
	/**
	 * Holds the latest token pushed before install; a later PushRegID before install replaces it.
	 */
	private static String mAPID;	
	
	/**
	 * Stays null until the first AddMetaDataTag; GetMetadata then passes null tags.
	 */
	private static ArrayList<String> mCustomMetaDataTags;
	private static LinkedHashMap<String,Object> mCustomMetaData;
	/**
	 * Maps each key to a two-element array {val1, val2}, sent as custom issue fields.
	 */
	private static LinkedHashMap<String,String[]> mCustomCustomData;	
	
	public static void Init(Application app){
		mApplication = app;
		EnsureInit();
	}
	
	private static void EnsureInit(){
		if (mInited) return;		
		
		// Below API 16 this returns without setting mInited, so every later call also returns here
		// and the SDK is never touched.
		if (!Available()) return;
		
		
		try{
	        Core.init(Support.getInstance());
	        InstallConfig installConfig = new InstallConfig.Builder()
	        		.setEnableInAppNotification(true)
	        		.setEnableDefaultFallbackLanguage(true)
	        		.setEnableLogging(false)
	        		.build();	        
	        Core.install(mApplication,  
	        		ConstsHelpshift.mRef_HelpShift_Key, 
	        		ConstsHelpshift.mRef_HelpShift_Domain, 
	        		ConstsHelpshift.mRef_HelpShift_App, 
	        		installConfig);
	        
	        // The parked token is registered only if the activity exists at this point.
	        if (mAPID !=null && SDLActivity.mSingleton!=null){
	        	IntLog.d("helpshift", "Token for HelpShift: "+mAPID);
	        	Core.registerDeviceToken(SDLActivity.mSingleton, mAPID);
	        }
	        
	        mInited = true;		
	        IntLog.d("helpshift", "Inited HelpShift");
		}
		catch (Exception e){
			// mInited stays false here, so the next screen call attempts the install again.
			IntLog.d("helpshift", "Failed to init HelpShift: "+e.getMessage());
	    	e.printStackTrace();
		}
	}
	
	public static boolean Available(){
		if (android.os.Build.VERSION.SDK_INT < 16) return false;
		return true;
	}
	
	
	static void PushRegID(String regid){
		try {
			IntLog.d("helpshift", "Pushing token: "+regid);
			// After install tokens go straight to the SDK; before it they only overwrite mAPID.
			if (mInited){
				IntLog.d("helpshift", "Registering token");
				Core.registerDeviceToken(SDLActivity.mSingleton, regid);
			}
			else {
				mAPID = regid;
			}						
		}
		catch (Exception e){
			IntLog.d("helpshift", "Failed to PushRegID: "+e.getMessage());
	    	e.printStackTrace();
		}
	}
	
	/**
	 * Must run before AddMetaData, which writes into mCustomMetaData without creating it. It also
	 * drops tags and custom data from any earlier request.
	 */
	static void ClearMetaData(){
		IntLog.d("helpshift", "ClearMetaData");
		mCustomMetaData = new LinkedHashMap<String,Object>();
		mCustomMetaDataTags = null;
		mCustomCustomData = null;
		
		// Needs SDLActivity.mSingleton to be set; guid and platform are re-added on every clear.
		String guidImmutable = SDLActivity.mSingleton.getGUID();
		mCustomMetaData.put("guid", guidImmutable);
		mCustomMetaData.put("platform", "Google");
	}
	
	static void AddMetaData(String data, String dataVal){
		IntLog.d("helpshift", "AddMetaData");
		// A repeated key replaces the earlier value.
		mCustomMetaData.put(data, dataVal);
	}
	
	static void AddMetaDataTag(String tag){
		IntLog.d("helpshift", "AddMetaDataTag");
		if (mCustomMetaDataTags==null){
			mCustomMetaDataTags = new ArrayList<String>();
		}
		mCustomMetaDataTags.add(tag);
	}
	
	static void AddCustomData(String key, String val1, String val2){
		IntLog.d("helpshift", "AddCustomData");
		if (mCustomCustomData == null){
			mCustomCustomData = new LinkedHashMap<String,String[] >();
		}
		// A repeated key replaces the earlier pair.
		mCustomCustomData.put(key, new String[]{val1,val2});
	}
	
	static int GetNotificationCount(){
		int res = 0;
		
		try {
			// Returns 0 if the SDK throws, for example before install.
			res=Support.getNotificationCount();
		}
		catch (Exception e){
			IntLog.d("helpshift", "Exception during GetNotificationCount: " + e.getMessage());
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Besides building the Metadata, this sets the SDK user identifier to the device GUID. A
	 * failure there is logged and the metadata is still built from mCustomMetaData and the tags.
	 */
	static private Metadata GetMetadata(){
		String []tags = null;
		
		if (mCustomMetaDataTags!=null){
			String []tagsSource = new String[mCustomMetaDataTags.size()];
			// The array is sized exactly, so toArray fills and returns that same array.
			tags =  mCustomMetaDataTags.toArray(tagsSource);
		}
		
		try{
			Support.setUserIdentifier( SDLActivity.mSingleton.getGUID());
		}
		catch (Exception e){
			IntLog.d("helpshift", "Exception during GetMetadata: " + e.getMessage());
	    	e.printStackTrace();
		}
		
		return new Metadata(mCustomMetaData, tags);		
	}
	
	static void ShowFaq(){
		// Runs on the UI thread. Exceptions are logged without the exception itself.
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		try{
        			IntLog.d("helpshift", "ShowFaq");
        			EnsureInit();
        			
        			ApiConfig config = new ApiConfig.Builder()
        					.setCustomMetadata(GetMetadata())
        					.setCustomIssueFields(mCustomCustomData)
        					.build();        									        	        
        			// calls SDK's api    	    
        	    	Support.showFAQs(SDLActivity.mSingleton, config);
        		}
        		catch (Exception e){
        			IntLog.e("helpshift", "ShowFaq failed");
        		}
            }
		});
	}
	
	static void OpenSingleFaq(final int faqID){
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		try {
        			IntLog.d("helpshift", "OpenSingleFaq");
        			EnsureInit();
        			
        			ApiConfig config = new ApiConfig.Builder()
        					.setCustomMetadata(GetMetadata())
        					.setCustomIssueFields(mCustomCustomData)
        					.build();        									        	        
        			// calls SDK's api    	    
        	    	Support.showSingleFAQ(SDLActivity.mSingleton, Integer.toString(faqID) , config);
        		}
        		catch (Exception e){
        			IntLog.e("helpshift", "OpenSingleFaq failed");
        		}
            }
		});
	}
	
	static void OpenFaqSection(final int sectionID){
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		try {
        			IntLog.d("helpshift", "OpenFaqSection");
        			EnsureInit();
        			
        			ApiConfig config = new ApiConfig.Builder()
        					.setCustomMetadata(GetMetadata())
        					.setCustomIssueFields(mCustomCustomData)
        					.build();        									        	        
        			// calls SDK's api    	    
        	    	Support.showFAQSection(SDLActivity.mSingleton, Integer.toString(sectionID) , config);
        		}
        		catch (Exception e){
        			IntLog.e("helpshift", "OpenFaqSection failed");
        		}
            }
		});
	}
	
	static void SetLanguage(String lang){
		try{
			// Runs on the caller's thread and does not call EnsureInit first.
			Support.setSDKLanguage(lang);
		}
		catch (Exception e){
			IntLog.e("helpshift", "setSDKLanguage failed");
		}
	}
	
	static void ShowSupport(final String message){
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		try {       			
        			IntLog.d("helpshift", "ShowSupport");
        			EnsureInit();
        			
        			ApiConfig config = new ApiConfig.Builder()
        					.setCustomMetadata(GetMetadata())
        					.setCustomIssueFields(mCustomCustomData)
        					.setConversationPrefillText(message)
        					.build();      
        			
        			// calls SDK's api    	    
        			Support.showConversation(SDLActivity.mSingleton, config);
        		}
        		catch (Exception e){
        			IntLog.e("helpshift", "ShowSupport failed");
        		}
            }
		});		
	}
}
