/*
 * Keeps one shared GameHelper for the SDL activity and exposes static calls for the game's
 * lifecycle hooks, sign-in, achievements, leaderboards, score posting and the screen-capture
 * overlay. Init must run first: it stores the activity, builds the helper and registers a listener
 * instance whose sign-in callbacks write the result into SDLMain settings and flag 1074. Most
 * calls do nothing when the helper is null. ShowLeaderboards, ShowAchievements,
 * IsRecordingAvailable and StartRecording use it without that check. Recording state lives in
 * static flags that StartRecording, OnActivityResult and the overlay listener all update.
 */
package com.elravo.cloudraiders;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.Videos;

public class PlayServiceHelper implements GameHelper.GameHelperListener 
{
	/**
	 * Set only by Init; the listener instance created there reads these statics too, because the
	 * callbacks cannot reach the helper any other way.
	 */
	private static GameHelper mHelper = null;
	private static SDLActivity mActivity = null;
	/**
	 * True after Init and cleared by the first OnStart that finds a helper.
	 */
	public static boolean mFirstStart = true;

  	/**
  	 * Bit flags combined with OR, so CLIENT_ALL is 0x01 | 0x02 | 0x04 = 0x07.
  	 */
  	public final static int CLIENT_GAMES = 0x01;
  	public final static int CLIENT_PLUS = 0x02;
  	public final static int CLIENT_APPSTATE = 0x04;
  	public final static int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS
      							| CLIENT_APPSTATE;
    
  	/**
  	 * Passed to the GameHelper constructor in Init, so only CLIENT_GAMES is requested unless this
  	 * is changed before Init runs.
  	 */
  	protected static int mRequestedClients = CLIENT_GAMES;
  	
  	public static void Init(SDLActivity activity)
  	{
  		IntLog.d("GPS", "Starting google play services");
  	    mActivity = activity;     
  	    
  	    mFirstStart = true;

        // The helper is created, then debug logging is enabled, then setup registers a new
        // listener object, so callbacks can only arrive after mHelper is assigned.
        mHelper = new GameHelper(mActivity, mRequestedClients);
        mHelper.enableDebugLog(true);
        mHelper.setup(new PlayServiceHelper());
        
        IntLog.d("GPS", "Started");
  	}
  	
  	public static void ReconnectClient()
  	{
    	if(null != mHelper)
    	{
    		mHelper.reconnectClient();
    	}
  	}
  	
  	public static void OnStart()
  	{
    	if(null != mHelper)
    	{
    		// The zero auto sign-in limit and mConnectOnStart are set before onStart runs, so that
    		// call sees the new values on every start.
    		mHelper.setMaxAutoSignInAttempts(0);
    		mHelper.mConnectOnStart = true;
    		mHelper.onStart(mActivity);
    		mFirstStart = false;
    	}
  	}

  	public static void OnStop()
  	{
    	if(null != mHelper)
    	{
    		mHelper.onStop();
    	}
  	}

  	public static boolean IsSigned()
  	{
    	if(null != mHelper)
    	{
    		return mHelper.isSignedIn();
    	}
    	else
    	{
    		return false;
    	}
  	}

  	public static void OnActivityResult(int requestCode, int responseCode, Intent intent)
  	{
  		// 10902 is the request code StartRecording uses for the capture overlay, so its result
  		// stays here. Any result other than RESULT_OK clears recordingActive. Every other code is
  		// handed to the helper.
  		if(requestCode == 10902)
  		{
  			IntLog.v("video", "onActivityResult: " + responseCode );
  			if(responseCode != Activity.RESULT_OK)
  			{
  				recordingActive = false;
  			}
  		}
  		else
  		{
    		if(null != mHelper)
    		{
    			mHelper.onActivityResult(requestCode, responseCode, intent);
    		}
  		}
  	}

  	/**
  	 * When signed out this only logs the id and returns; nothing else records it. Unlike
  	 * GiveAchivement, an empty id is still sent to unlock.
  	 */
  	public static void GiveAchivementNow(String achievementID)
  	{
  		if(mHelper != null)
  		{
  			if(mHelper.isSignedIn() == true)
  			{
  				IntLog.d("GPS", "Giving achivement now: " + achievementID);
  				Games.Achievements.unlock(mHelper.getApiClient(), achievementID);
  			}
  			else
  			{
  				IntLog.d("GPS", "Giving achivement in future: " + achievementID);
  			}
  		}
  	}

  	/**
  	 * Skips an empty id. When signed out it returns silently.
  	 */
  	public static void GiveAchivement(String achievementID)
  	{
  		if(mHelper != null)	
  		{
  			if(mHelper.isSignedIn() == true)
  			{
  				if( !"".equals(achievementID) ) 
  				{
  					IntLog.d("GPS", "Giving achivement: " + achievementID);
  					Games.Achievements.unlock(mHelper.getApiClient(), achievementID);
  				}
  				else
  				{
  					IntLog.d("GPS", "No achivement id");
  				}
  			}
  		}
  	}

  	public static void ShowLeaderboards()
  	{
  		// Request code 10900 is not 10902, so its result goes to the helper through
  		// OnActivityResult.
  		mActivity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), 10900);
  	}
	  	
	public static void ShowAchievements()
	{
		Intent intent = Games.Achievements.getAchievementsIntent(mHelper.getApiClient());
		mActivity.startActivityForResult(intent, 10901);
	}

	private static boolean recordingSupportedRequested = false;
	private static boolean recordingSupported = false;
	
	/**
	 * Asks the service only on the first call and caches the answer. If that one query throws,
	 * recordingSupported stays false for the rest of the process, because
	 * recordingSupportedRequested is already true.
	 */
	public static boolean IsRecordingAvailable()
	{
		if(recordingSupportedRequested == false)
		{	
			recordingSupportedRequested = true;

			try
			{
				IntLog.v("video", "IsRecordingAvailable checking");
				recordingSupported = Games.Videos.isCaptureSupported(mHelper.getApiClient());
				IntLog.v("video", "IsRecordingAvailable: got " + recordingSupported );
			}
			catch(Exception e)
			{
				// capture check failed; treat recording as unsupported
			}
		}
		return recordingSupported;
	}
  	
  	private static boolean recordingActive = false;
  	private static boolean recodingCallbacksSet = false;
	
	public static boolean IsRecording()
	{
		return recordingActive;
	}
  	
  	/**
  	 * Marks recording active as soon as the overlay is launched. The listener clears the flag on
  	 * capture stopped or overlay dismissed, and OnActivityResult clears it on a non-OK result. If
  	 * getCaptureOverlayIntent throws, the flag keeps its old value. If registering the listener
  	 * throws, the flag stays true.
  	 */
  	public static void StartRecording()
  	{
  		try
  		{
  			IntLog.v("video", "StartRecording launching");
  			
  			Intent intent = Games.Videos.getCaptureOverlayIntent(mHelper.getApiClient());
  			mActivity.startActivityForResult(intent, 10902);
  			
  			recordingActive = true;
  			if(recodingCallbacksSet == false)
  			{
  				recodingCallbacksSet = true;
  			}
  			// Registered again on every StartRecording call, whatever recodingCallbacksSet holds.
  			Games.Videos.registerCaptureOverlayStateChangedListener(mHelper.getApiClient(), new Videos.CaptureOverlayStateListener() {
  				@Override
  				public void 	onCaptureOverlayStateChanged (int overlayState)
  				{
  					if (overlayState == Videos.CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED) 
  					{
  			        	recordingActive = false;
  					}
  					else if (overlayState == Videos.CAPTURE_OVERLAY_STATE_DISMISSED) 
  					{
  			        	recordingActive = false;
  					}
  				} 
  			});
  		}
  		catch( Exception e)
  		{
  			// capture overlay unavailable; ignore
  		}
  	}

    public static void SignInOut()
    {
    	if(null != mHelper)
    	{
    		if(mHelper.isSignedIn() == true)
    		{
		        mHelper.signOut();
		        // Sets the same flag value that onSignInFailed sets for failures other than code
		        // 10003.
		        SDLMain.mcSetFlags(1074, 1);
    		}
    		else
    		{
		        mHelper.beginUserInitiatedSignIn();
    		}
    	}
    }

    public static void SignIn()
    {
    	if(null != mHelper)
    	{
    		if(mHelper.isSignedIn() != true)
    		{
		        mHelper.beginUserInitiatedSignIn();
    		}
    	}
    }

    public static void SignOut()
    {
    	if(null != mHelper)
    	{
    		if(mHelper.isSignedIn() == true)
    		{
		        mHelper.signOut();
		        SDLMain.mcSetFlags(1074, 1);
    		}
    	}
    }

  	public static void PostToLB(int score)
  	{  		
		// The score is sent to this fixed leaderboard id only while signed in. Otherwise it is
		// dropped.
		String lbID = "CgkI3aq-t7QJEAIQAg";
		if(null != mHelper)
		{
    		if(mHelper.isSignedIn() == true)
    		{
    			Games.Leaderboards.submitScore(mHelper.getApiClient(), lbID, score);
    		}
		}
  	}

	@Override
	public void onSignInFailed() 
	{
		IntLog.d("GPS", "Sign in failed");
		
		// reset values
		SDLMain.SetSetting_String("gpgsid", "", "");
		SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", "");

		// The null checks run left to right, so getSignInError is only read on a live helper.
		// Error code 10003 selects flag value 3 and anything else selects 1.
		if(mHelper != null && mHelper.getSignInError() != null && mHelper.getSignInError().mServiceErrorCode == 10003)
		{
	        SDLMain.mcSetFlags(1074, 3);
		}
		else
		{
	        SDLMain.mcSetFlags(1074, 1);
		}
	}
	  
	@Override
	public void onSignInSucceeded() 
	{
		// The whole success path runs on the UI thread, so the player lookups and settings writes
		// are queued rather than done in this callback.
		SDLActivity.mSingleton.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				IntLog.d("GPS", "Sign in success");

				String playerID = Games.Players.getCurrentPlayer(mHelper.getApiClient()).getPlayerId();
				String name = Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName();
				String accName = "";
				// The account name is read only when GET_ACCOUNTS is granted. Without it, or on a
				// SecurityException, accName stays empty, which also stops the relink check below.
				if(ContextCompat.checkSelfPermission(SDLActivity.mSingleton, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
				{
					try
					{
						accName = Games.getCurrentAccountName(mHelper.getApiClient());
					}
					catch (SecurityException e)
					{
						IntLog.e("bodev", "Failed to get account name: " + e.toString()); 
						accName = "";
					}		
				}
				
				if( name == null )
				{
					// Falls back to the stored name, or else to "player." plus the epoch seconds.
					// For example, 1700000000123 ms gives "player.1700000000".
					name = SDLMain.GetSetting_String("SOCNETS_GPGS_NAME", "", "player." + (System.currentTimeMillis()/1000L));
					IntLog.d("bodev", "Missing name, generated: " + name);
				}
			
				IntLog.d("bodev", "Playing with ID: " + playerID);
				IntLog.d("bodev", "Old id: " + accName);
				IntLog.d("bodev", "Playing with Name: " + name);
				IntLog.d("bodev", "Was player id: " + SDLMain.GetSetting_String("gpgsid", "", ""));
				
				// set relink - if the account matches the stored player id
				if(accName != null)
				{
					// Must run before gpgsid is overwritten below. should_relink is set only when
					// a non-empty account name equals the previously stored gpgsid.
					if(accName.equals(SDLMain.GetSetting_String("gpgsid", "", "")))
					{
						if( !"".equals(accName) )
						{
							SDLMain.SetSetting_Int("should_relink", "", 1);
						}
					}
				}
				
				// set
				SDLMain.SetSetting_String("gpgsid", "", playerID);
				SDLMain.SetSetting_String("gpgsid_old", "", accName);
				SDLMain.SetSetting_String("SOCNETS_GPGS_NAME", "", name);
	
				// finish
		        SDLMain.mcSetFlags(1074, 2);
			}
		});		
	}
	
	public static void GetActiveProfileToken()
	{
		IntLog.d("GPS", "Trying to get user and token");
		
		// Runs on a new thread so the token fetch does not block the caller. On any exception
		// gauth_token is left unchanged and the error is only logged.
		new Thread(new Runnable() 
		{   @Override
			public void run() 
			{
				String user = SDLMain.jni_GetGoogleID();
				
				IntLog.d("GPS", "Started thread for: " + user);
				
			    try
			    {
			    	String idToken = GoogleAuthUtil.getToken(SDLActivity.mSingleton, user, "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com"); 

			        SDLMain.SetSetting_String("gauth_token", "", idToken);       				    
	
			        IntLog.d("GPS", "Trying to play with: " + user);
			    }
			    catch (Exception e) 
			    {
			    	IntLog.d("GPS", "Can't get user - some exception: " + e.getMessage());
			        e.printStackTrace();
			    }
			}
		}).start();
	}
}
