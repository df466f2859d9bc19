/*
 * Wraps the service hub SDK in a single shared manager that the game calls for ads, timers,
 * settings, analytics and bonuses. earlyInit must run before init, because init attaches the hub
 * that earlyInit built and then creates the ads and gameplay components. A video cycle runs
 * through shared state: prepareVideo requests a displayer and stores it in _availableAdsDisplayer,
 * and showVideo plays it. After every outcome the displayer is cleared and a new one is requested,
 * and failed requests retry after 10 seconds on a Timer thread. Until init creates the ads
 * component, most calls do nothing or return a default.
 */
package com.lorrario.ads;

import android.content.Intent;
import android.util.Log;

import com.elravo.services.ServiceHub;
import com.elravo.services.config.Config;
import com.elravo.services.config.SdkSettings;
import com.elravo.services.config.SettingsListener;
import com.elravo.services.analytics.AnalyticsEvent;
import com.elravo.services.display.Orientation;
import com.elravo.giads.GIAds;
import com.elravo.giads.video.AdsDisplayer;
import com.elravo.giads.video.VideoListener;
import com.elravo.giads.video.VideoRequestListener;
import com.elravo.giads.timers.TimerType;
import com.elravo.gigameplay.GIGameplay;
import com.elravo.gigameplay.bonus.BonusManager;
import com.elravo.gitraf.GITraf;
import com.elravo.solitaire.MainActivity;
import com.elravo.solitaire.MainApplication;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import net.openudid.android.OpenUDID;

public class GIAdsManager
{
	/**
	 * Created by the first getInstance call and returned by every later call.
	 */
	private static GIAdsManager _instance = null;	
	
    private final static String LOG_TAG = "GIADS";
    
	private static final String PROJECT_ID = "stt";
	private static final String FACEBOOK_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String APPSFLYER_ID = "YOUR_APPSFLYER_DEV_KEY";
	/**
	 * Assigned to SdkSettings.publicKey in earlyInit before the traffic component is created.
	 */
	private static final String APP_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqCEoQ0vURHLoOEBqEMVQth91QngHHpWDPMv7nZrVTiA8DmRNsIRbTHuQunzoLJPG+AjOjkipk8JbfVcNvXaSvxDWMVccC9RIHXTPIRC530vnhcTL+IU7yuHt2XUpWaY5rdA6VXIStu7z3w//uxgeUNx+fowf9hTJzv0g7Ut/dwBNnICa5k/yS/YwHf7OxenkqFmMN9qj/tMGp705e7uf0gFtSl/0dcmWPzdq+1MxFlRe+5T3qkGzP1wTm7asBCXpEG/GvKloIE7ev0QhsCT7EVGbSsAtznuDn8qrJScYq1XVFZKfR0eqYBb9+DuT6c7+ZhIL3ATdIJNKEd8v+aS3IwIDAQAB";
			
	public static GIAdsManager getInstance()
	{
		if (_instance == null)
			_instance = new GIAdsManager();
		
		return _instance;
	}
	
	private ServiceHub _giServicesInstance = null;
	private GIAds _giAdsInstance = null;
	private GITraf _giTrafInstance = null;
	private GIGameplay _giGameplayInstance = null;

	/**
	 * The prepared video that is ready to show; null when none has been prepared, or once it has
	 * been played, has failed, was cancelled or was found expired.
	 */
	private AdsDisplayer _availableAdsDisplayer = null;
	/**
	 * Set true when prepareVideo sends a request and false in either request callback; read
	 * through isVideoLoading.
	 */
	private boolean _isVideoLoading = false;
	
	/**
	 * 10 * 1000 = 10,000 ms between init and the first video request.
	 */
	private static final long FIRST_TIMER_DELAY = 10 * 1000;
	/**
	 * Holds the pending request timer; its task clears this field before it calls prepareVideo.
	 */
	private Timer _firstVideoRequestTimer = null;

	public GIAdsManager()
	{
	}
	
	/**
	 * The hub is built here with the application context, and the public key and debug flag are
	 * set before createTraf runs, so init can attach to an existing hub.
	 */
	public void earlyInit()
	{
        _giServicesInstance = new ServiceHub(MainApplication.getInstance(), PROJECT_ID);
        SdkSettings.publicKey = APP_PUBLIC_KEY;
        SdkSettings.debugEnabled = true;
        _giTrafInstance = (GITraf) _giServicesInstance.createTraf(MainApplication.getInstance(), FACEBOOK_ID, APPSFLYER_ID);
	}
	
	/**
	 * The caller's listener hears about settings through the SettingsListener:
	 * OnInitializationComplete when the settings update and OnInitializationFailed when they fail.
	 */
	public void init(final IAdsInitializationListener listener)
	{
		ServiceHub.setTestMode(true);

		Config.forceLandscape = true;
		
		// attach returns the hub, which is stored back so that every later call uses the attached
		// instance.
		_giServicesInstance = _giServicesInstance.attach(MainApplication.getInstance()).setSettingsListener(new SettingsListener()
		{
			@Override
			public void OnSettingsUpdated()
			{
				Log.v(LOG_TAG, "Loading settings completed");
				listener.OnInitializationComplete();
			}
			
			@Override
			public void OnSettingsFailed()
			{
				Log.v(LOG_TAG, "Loading settings finished");
				listener.OnInitializationFailed();
			}
		});
		
		
		// Built with the activity rather than the application; from here on the _giAdsInstance
		// null checks in other methods pass.
		_giAdsInstance = (GIAds) _giServicesInstance.createAds(MainActivity.getInstance());
		
		GIAds.SetAllowedOrientations(Orientation.Landscape);

		// Sends the hub's profile with isInhouseUser false and rsn1 0.
		configureAfterLoad(false, 0); 
		
		_giGameplayInstance = (GIGameplay) _giServicesInstance.createGameplay();

		
        // The first video request waits FIRST_TIMER_DELAY after init and runs on the Timer's
        // background thread.
        _firstVideoRequestTimer = new Timer();
        _firstVideoRequestTimer.schedule(new TimerTask()
        {
			@Override
			public void run()
			{
				_firstVideoRequestTimer = null;
				prepareVideo();
			}
		}, FIRST_TIMER_DELAY);
	}
	
	/**
	 * Chains the with* calls onto the hub and stores the result back; the organic flag and the
	 * country come from the hub's install info, so the hub must already exist.
	 */
	public void configureAfterLoad(boolean isInhouseUser, int rsn1)
	{
		boolean settingsLoaded = SdkSettings.ready;

		boolean isOrganicUser = isOrganicInstall();
		String openUDID = OpenUDID.getOpenUDIDInContext();

		String countryCode = getCountryCode();
		
		_giServicesInstance = _giServicesInstance
				.withFlag(isInhouseUser)
				.withOrganicInstall(isOrganicUser)
				.withIndex(rsn1)
				.withOpenUdid(openUDID)
				.withCountry(countryCode);
	}
	
	public String getCountryCode()
	{
		// A null country becomes "", so neither callers nor withCountry ever receive null.
		String _countryCode = _giServicesInstance.getInstallInfo().getCountryCode();
		if (_countryCode == null)
			_countryCode = "";
		
		return _countryCode;
	}
	
	public boolean isOrganicInstall()
	{
		return _giServicesInstance.getInstallInfo().isOrganic();
	}
	
	/**
	 * The lifecycle and activity-result methods below forward to the hub only after init has
	 * created the ads component; before that they are ignored.
	 */
	public void handleSuspend()
	{
		if (_giAdsInstance != null)
			_giServicesInstance.onSuspend(MainActivity.getInstance());
	}
	
	public void handleResume()
	{
		if (_giAdsInstance != null)
			_giServicesInstance.onResume(MainActivity.getInstance());
	}
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (_giAdsInstance != null)
			_giServicesInstance.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends a request unless a displayer is held and has not expired; the result arrives later in
	 * the listener. Example: if the held displayer has expired, a new request is made.
	 */
	public void prepareVideo()
	{
		if (_giAdsInstance == null)
		{
			Log.e(LOG_TAG, "GiAds is not initialized");
			return;
		}
		
		if (_availableAdsDisplayer != null && !_availableAdsDisplayer.isExpired())
		{
			Log.v(LOG_TAG, "There is valid ads displayer, no need to prepare video");
			return;
		}

		_isVideoLoading = true;

		_giAdsInstance.PrepareVideo(new VideoRequestListener()
		{
			@Override
			public void OnRequestCompleted(AdsDisplayer displayer)
			{
				_availableAdsDisplayer = displayer;
				_isVideoLoading = false;
			}
			
			@Override
			public void OnRequestFailed(String callFromUnityReason)
			{
				Log.e(LOG_TAG, "Ads video request failed: " + callFromUnityReason);
				_availableAdsDisplayer = null;
				_isVideoLoading = false;
				
		        // After a failure, a new timer stored in _firstVideoRequestTimer retries in 10
		        // seconds, and the retry passes through prepareVideo's checks again.
		        _firstVideoRequestTimer = new Timer();
		        _firstVideoRequestTimer.schedule(new TimerTask()
		        {
					@Override
					public void run()
					{
						_firstVideoRequestTimer = null;
						prepareVideo();
					}
				}, 10 * 1000);
			}
		});
	}

	/**
	 * Returns without calling the listener before init or when canShowVideo is false; canShowVideo
	 * may itself start a new request if the held displayer has expired.
	 */
	public void showVideo(final String slotName, final String rewardId, final int rewardCount, final String rewardSubItem, final IAdsStateListener listener)
	{
		if (_giAdsInstance == null)
			return;
		
		if (!canShowVideo())
			return;
		
		Log.v(LOG_TAG, "show video for slot: " + slotName);
		
		LinkedList<String> rewardToShow = new LinkedList<String>();
		
		_giAdsInstance.ShowVideo(slotName, MainActivity.getInstance(), _availableAdsDisplayer, new VideoListener()
		{
			@Override
			public void OnVideoStarted()
			{
				Log.v(LOG_TAG, "video started");
				
				if (listener != null)
					listener.handleVideoStarted(slotName);
			}

			@Override
			public void OnVideoFinished()
			{
				Log.v(LOG_TAG, "video finished");

				// Only a finished video reports true; a failure or a cancel reports false with the
				// same reward arguments.
				if (listener != null)
					listener.handleVideoFinished(true, slotName, rewardId, rewardCount, rewardSubItem);
				
				// Each displayer is used once: it is cleared before prepareVideo so that the
				// validity check there does not keep it, and a fresh request starts.
				_availableAdsDisplayer = null;
				prepareVideo();

				// The slot's timer is reset only after a finished video, not after a failure or a
				// cancel.
				_giAdsInstance.GetTimers().resetTimer(slotName);				
			}

			@Override
			public void OnVideoFailed(String callFromUnityReason)
			{
				Log.v(LOG_TAG, "video failed. reason: " + callFromUnityReason);
				
				if (listener != null)
					listener.handleVideoFinished(false, slotName, rewardId, rewardCount, rewardSubItem);
				
				_availableAdsDisplayer = null;
				prepareVideo();
			}

			@Override
			public void OnVideoCancelled()
			{
				Log.v(LOG_TAG, "video cancelled");
				_availableAdsDisplayer = null;

				if (listener != null)
					listener.handleVideoFinished(false, slotName, rewardId, rewardCount, rewardSubItem);

				prepareVideo();
			}
		}, rewardToShow);
	}
	
	/**
	 * Passes the displayer currently held, which may be null.
	 */
	public void slotShown(String slotName)
	{
		if (_giAdsInstance != null)
			_giAdsInstance.ShownSlot(slotName, _availableAdsDisplayer);
	}

	/**
	 * Has a side effect: an expired displayer is dropped and a new request starts, so a false
	 * result can mean a video is now loading.
	 */
	public boolean canShowVideo()
	{
		if (_availableAdsDisplayer == null)
			return false;

		if (_availableAdsDisplayer.isExpired())
		{
			_availableAdsDisplayer = null;
			prepareVideo();
			
			return false;
		}

		return true;
	}
	
	public boolean isVideoLoading()
	{
		return _isVideoLoading;
	}
	
	/**
	 * Timers are registered as CUSTOM with the given intervals; allTimersRegistered then calls
	 * finishRegistration. Before init, both calls are ignored.
	 */
	public void registerTimer(String timerId, int[] intervals)
	{
		if (_giAdsInstance != null)
			_giAdsInstance.GetTimers().registerTimer(timerId, TimerType.CUSTOM, intervals);
	}
	
	public void allTimersRegistered()
	{
		if (_giAdsInstance != null)
			_giAdsInstance.GetTimers().finishRegistration();
	}
	
	public boolean isTimerReady(String slotName)
	{
		if (_giAdsInstance == null)
			return false;
		
		return _giAdsInstance.GetTimers().isReady(slotName);
	}
	
	/**
	 * Before init this returns 0; otherwise the timer's value is cast to int.
	 */
	public int getTimeLeft(String slotName)
	{
		if (_giAdsInstance == null)
			return 0;
		
        return (int) _giAdsInstance.GetTimers().getTimeLeft(slotName);
	}
	
	/**
	 * Attributes, then metrics, are added in list order, and each add result replaces event. The
	 * id "custom" goes to sendCustomEvent and any other id goes to sendEvent. Both lists and the
	 * hub must be non-null.
	 */
	public void sendAnalyticsEvent(String eventId, ArrayList<GIAttribute> attributes, ArrayList<GIMetric> metrics)
	{
		AnalyticsEvent event = new AnalyticsEvent(eventId);
		
		for (GIAttribute attribute : attributes)
			event = event.add(attribute.attributeName, attribute.attributeValue);

		for (GIMetric metric : metrics)
			event = event.add(metric.metricName, metric.metricValue);
		
		if (eventId.equals("custom"))
			_giServicesInstance.sendCustomEvent(event);
		else
			_giServicesInstance.sendEvent(event);
	}
	
    /**
     * Returns defaultValue until earlyInit has created the hub; after that, the settings lookup
     * receives the same default.
     */
    public int GetSettingInt(String settingName, int defaultValue)
    {
    	if (_giServicesInstance == null)
    		return defaultValue;
    	
    	return _giServicesInstance.getSettings().getInt(settingName, defaultValue);
    }

    public String GetSettingString(String settingName, String defaultValue)
    {
    	if (_giServicesInstance == null)
    		return defaultValue;
    	
    	return _giServicesInstance.getSettings().getString(settingName, defaultValue);
    }

	public GITraf getTraf()
	{
		return _giTrafInstance;
	}
	
	/**
	 * Needs init to have run, since _giGameplayInstance is only set there and is not checked for
	 * null.
	 */
	public BonusManager getBonusManager()
	{
		return _giGameplayInstance.GetBonusManager();
	}
}
