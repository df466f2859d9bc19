/*
 * Bridges native game code to a singleton ads manager. Each GIAds_, GISettings_ and GIEvent_
 * method forwards to GIAdsManager.getInstance() or to its getTraf() tracker, and the manager
 * reports back through the two listener interfaces. Those callbacks are relayed to native code
 * through the three native methods. Initialization counts as complete on both success and failure.
 * Video finish reaches native code after a half-second delay on a timer thread, while video start
 * is relayed at once on the calling thread.
 */
package com.lorrario.ads;

import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GIAdsImplementation implements IAdsInitializationListener, IAdsStateListener {
	
	public GIAdsImplementation() {
	}
	
	public void GIAds_Init() {
		// Any Throwable thrown by init, Errors included, is logged under the GIADS tag and
		// swallowed. isInited then stays false unless one of the init callbacks still arrives.
		try {
			//Let's init our SDK
			GIAdsManager.getInstance().init(this);
		} catch (Throwable e) {
			Log.e("GIADS", e.toString());
		}
		
	}

	public void GIAds_ConfigureAfterLoad(boolean disableVideo, int videoLevel) {

		GIAdsManager.getInstance().configureAfterLoad(disableVideo, videoLevel);
		
	}
	
	public void GIAds_TryLoadVideo() {
		GIAdsManager.getInstance().prepareVideo();
	}
	
	public void GIAds_SlotOnScreen(final String slotId) {
		GIAdsManager.getInstance().slotShown(slotId);
	}
	
	public boolean GIAds_CanShowVideo() {
		return GIAdsManager.getInstance().canShowVideo();
	}
	
	public boolean GIAds_IsVideoLoading() {
		return GIAdsManager.getInstance().isVideoLoading();
	}
	
	public void GIAds_RegisterTimer(String id, int cooldownPeriod[]) {
		GIAdsManager.getInstance().registerTimer(id, cooldownPeriod);
	}
	
	public void GIAds_AllTimersRegistered() {
		GIAdsManager.getInstance().allTimersRegistered();
	}
	
	/**
	 * Package-private, unlike most bridge methods; JNI calls ignore Java access modifiers, so
	 * native code can still reach it.
	 */
	boolean GIAds_IsTimerReady(String id) {
		return GIAdsManager.getInstance().isTimerReady(id);
	}
	
	int GIAds_GetTimeLeft(String id) {
		return GIAdsManager.getInstance().getTimeLeft(id);
	}
	
	void GIAds_ShowVideo(String id, String reward, int rewardCount, String rewardSubItem) {
		// Passing this as the state listener routes handleVideoStarted and handleVideoFinished
		// back into this object.
		GIAdsManager.getInstance().showVideo(id, reward, rewardCount, rewardSubItem, this);
	}
	
	@Override
	public void handleVideoFinished(final boolean _success, final String _slot, final String _reward, final int _rewardCount, final String _rewardSubItem) {
		// Each call creates a new Timer, whose background thread runs the one-shot task once
		// DELAY_BEFORE_FINISHED_EVENT (500 ms) has elapsed. Native code therefore receives the
		// result on that thread, not on the caller's.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onVideoFinished(_success, _slot, _reward, _rewardCount, _rewardSubItem);
			}
		}, DELAY_BEFORE_FINISHED_EVENT);
	}
	
	@Override
	public void handleVideoStarted(String _slot) {
		// Relayed immediately, on whatever thread the manager calls this from.
		onVideoStarted(_slot);
	}
		
	/**
	 * Implemented natively; invoking one before a matching native implementation is registered
	 * throws UnsatisfiedLinkError.
	 */
	private native void onVideoFinished(boolean _success, String _slot, String _reward, int _rewardCount, String _rewardSubItem);
	private native void onVideoStarted(String _slot);
	private native void onInitializationComplete();
	
	public void GIAds_SendAnalyticsEvent(String eventName, ArrayList<GIAttribute> attributes, ArrayList<GIMetric> metrics) {
		GIAdsManager.getInstance().sendAnalyticsEvent(eventName, attributes, metrics);
	}
	

	// IAdsInitializationListener
	// Called by GIAds SDK when the initialization is complete
	public void OnInitializationComplete() {
		isInited = true;
		onInitializationComplete();
	}
	
	// IAdsInitializationListener
	// Called by GIAds SDK when the initialization failed
	public void OnInitializationFailed() {
		// Failure also marks init done and fires the same native completion callback, so native
		// code learns only that waiting is over, not whether init succeeded.
		isInited = true;
		onInitializationComplete();
	}
	
	public boolean GIAds_IsInitComplete() {
		return isInited;
	}
	
	public String GIAds_GetCountryCode() {
		return GIAdsManager.getInstance().getCountryCode();
	}
    
    public boolean GIAds_IsOrganicInstall() {
        return GIAdsManager.getInstance().isOrganicInstall();
    }
	
	public int GISettings_getSettingsInt(String key, int defaultValue) {
		return GIAdsManager.getInstance().GetSettingInt(key, defaultValue);
	}
	
	public String GISettings_getSettingsString(String key, String defaultValue) {
		return GIAdsManager.getInstance().GetSettingString(key, defaultValue);
	}
	
	public void GIEvent_StartLoading() {
		GIAdsManager.getInstance().getTraf().EventStartLoading();
	}
	
	public void GIEvent_FinishLoading() {
		GIAdsManager.getInstance().getTraf().EventFinishLoading();
	}
	
	public void GIEvent_GameStarted() {
		GIAdsManager.getInstance().getTraf().EventGameStarted();
	}
	
	public void GIEvent_TutorialStart() {
		GIAdsManager.getInstance().getTraf().EventTutorialStart();
	}
	
	public void GIEvent_TutorialFinished() {
		GIAdsManager.getInstance().getTraf().EventTutorialFinish();
	}
	
	public void GIEvent_TutorialStep(String step) {
		GIAdsManager.getInstance().getTraf().EventTutorialStep(step);
	}
	
	public void GIEvent_LogLevelup(int level)	{
		GIAdsManager.getInstance().getTraf().EventLevelUp(level);
	}
	
	public void GIEvent_NoResources(String res, int count, boolean ad) {
		GIAdsManager.getInstance().getTraf().EventNoResource(res, count, ad);
	}
	
	public void GIEvent_BankShown(String screen, String storageitems) {
		GIAdsManager.getInstance().getTraf().EventBankWindowWithType(screen, storageitems);
	}
	
	public void GIEvent_SmallBankShown(String screen, double realSellinPrice) {
		// The tracker takes the price first and the screen second, the reverse of this method's
		// parameters.
		GIAdsManager.getInstance().getTraf().EventSmallBankWindowWithAmount(realSellinPrice, screen);
	}
	
	public void GIEvent_LogPurchase(String type, String currency, double amount, String signature) {
		// Double.toString formats 4.99 as "4.99", 5 as "5.0" and 10000000 as "1.0E7", so the
		// tracker receives those exact strings.
		String amountString = new Double(amount).toString();
		GIAdsManager.getInstance().getTraf().EventPurchase(type, currency, amountString, signature);
	}
	public void GIEvent_LogPurchase(String type, double amount, String signature) {
	}
	
	public void GIEvent_LogIntro(String name) {
		GIAdsManager.getInstance().getTraf().EventIntro(name);
	}
	
	public void GIEvent_LogLoadingStep(String step) {
		GIAdsManager.getInstance().getTraf().EventStepLoading(step);
	}
	
	public void GIEvent_LogUserCreated() {
		GIAdsManager.getInstance().getTraf().EventDbProfileCreated();
	}
	
	/**
	 * Milliseconds passed to Timer.schedule in handleVideoFinished.
	 */
	private static final long DELAY_BEFORE_FINISHED_EVENT = 500L;
	/**
	 * Set true by either init callback and never reset; read by GIAds_IsInitComplete.
	 */
	private boolean		isInited		 	= false;

}
