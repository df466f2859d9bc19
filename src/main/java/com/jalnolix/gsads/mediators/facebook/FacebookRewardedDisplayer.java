/*
 * Loads and shows one rewarded video from a won bid. The constructor creates the RewardedVideoAd
 * and one SDK listener. RequestVideo loads the ad on the UI thread with the bid token and user
 * hints, and ShowVideo stores the display listener and GSAds before showing it. The SDK callbacks
 * then turn clicks, impressions, completion, close and errors into request and display listener
 * events and DisplayerFinished calls. Each listener is cleared after use so later callbacks do not
 * repeat its events.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.ExtraHints;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

public class FacebookRewardedDisplayer implements AdsDisplayer {

	private FacebookMediator integration;
	private AdsSlot slot;
	private Bidder bidder;
	private RewardedVideoAdListener videoAdListener;
	private RewardedVideoAd videoAd;
	private AdsDisplayListener displayListener;
	private AdsRequestListener2 requestListener;
	private GSAds gsAds;
	private boolean rewardCompleted;
	private boolean clicked;
	/**
	 * Decides the outcome: once an impression is logged, both an error and a close are reported as
	 * a finished video.
	 */
	private boolean impressionLogged;
	private String bidToken;
	private long createdAt;
	
	public FacebookRewardedDisplayer(FacebookMediator parentIntegration, AdsSlot slot, Bidder bidder, String bidToken) {
		super();
		integration = parentIntegration;		
		this.slot = slot;
		this.bidder = bidder;
		this.bidToken = bidToken;
		this.clicked = false;
		rewardCompleted = false;
		// Creation time in milliseconds, which IsOutofTime compares with MAX_FB_CACHE_TIME.
		createdAt = Calendar.getInstance().getTimeInMillis();
		
	    try {	        	        				
			//To enable test mode
			AdSettings.addTestDevice(AdsSettings.TEST_DEVICE_ID);
			
			// Uses the mediator's activity and slot name; if anything here throws, the exception
			// is logged and videoAd stays null.
			videoAd = new RewardedVideoAd(integration.getActivity(), integration.getSlotName());	

			//track useful cases
			videoAdListener = new RewardedVideoAdListener() {

				@Override
				public void onAdClicked(Ad arg0) {
					GSLogger.d("onAdClicked");
					clicked = true;
				}

				@Override
				public void onAdLoaded(Ad arg0) {
					GSLogger.d("onAdLoaded");
					// Cleared after the first outcome so a later load event or error does not
					// report to it again.
					if (requestListener != null) requestListener.onRequestComplete();
					requestListener = null;
				}
			
				@Override
				public void onError(Ad arg0, AdError arg1) {
					GSLogger.d("onError");
					if (displayListener != null) {
						// An error after the impression was logged is reported as a finished
						// video, and DisplayerFinished gets true instead of the reward flag.
						if (impressionLogged) {
							GSLogger.d("onError - overriding error with success");
							if (displayListener != null) displayListener.OnVideoFinished();
    				    	if (gsAds != null) gsAds.DisplayerFinished(FacebookRewardedDisplayer.this, true, clicked);
							displayListener = null;
						} else {
							displayListener.OnVideoFailed(arg1.getErrorMessage());
    				    	if (gsAds != null) gsAds.DisplayerFinished(FacebookRewardedDisplayer.this, false, clicked);
							displayListener = null;
							gsAds.Failed(integration, "FB");
						}					
					}		    			
					// An error also ends a pending load request, passing the SDK's message.
					if (requestListener != null) requestListener.OnRequestFailed(arg1.getErrorMessage());
					requestListener = null;
				}
			
				@Override
				public void onLoggingImpression(Ad arg0) {
					GSLogger.d("onLoggingImpression");
					if (displayListener != null) displayListener.OnVideoStarted();
					impressionLogged = true;
				}

				@Override
				public void onRewardedVideoClosed() {
					GSLogger.d("onRewardedVideoClosed");
					if (displayListener != null) {
						// A close without a logged impression counts as cancelled. The reward flag
						// passed below is set only by onRewardedVideoCompleted, so a video closed
						// before completion finishes with false.
						if (impressionLogged) {
						    displayListener.OnVideoFinished();
						} else {					    	
							displayListener.OnVideoCancelled();
						}
					}

	    			if (gsAds != null) gsAds.DisplayerFinished(FacebookRewardedDisplayer.this, rewardCompleted, clicked);
    				displayListener = null;
				}

				@Override
				public void onRewardedVideoCompleted() {
					GSLogger.d("onRewardedVideoCompleted");
					rewardCompleted = true;
				}
							
			};

		} catch (Exception ee) {
			GSLogger.e("Failed to init fbdisplayer: "+ee.getMessage());
		}		
   		
	
	}	
	
	
	@Override
	public Bidder GetBidder() {
		return bidder;
	}

	@Override
	public String GetAdID() {
		return "";
	}

	@Override
	public String GetFID() {
		return "";
	}
	
	@Override
	public String GetPlacement() { 
		return integration.getSlotName();
	}

	@Override
	public AdsSlot GetSlot() {
		return slot;
	}

	@Override
	public boolean IsOutofTime() {
		// Counts whole seconds since construction by integer division, so 3599.9 s counts as 3599;
		// the ad is out of time once that reaches the setting.
		return (Calendar.getInstance().getTimeInMillis() - createdAt)/1000 >= AdsSettings.MAX_FB_CACHE_TIME;
	}

	@Override
	public boolean IsVideoPrepared() {
		return videoAd.isAdLoaded();
	}

	/**
	 * Request video to be prepared for showing to the user.
	 * @param context Context to be used
	 * @param listener Listener to be notified of progress
	 */
	@Override
	public void RequestVideo(final Context context, AdsRequestListener2 listener) {
		// Stored before loading starts so onAdLoaded or onError can answer it.
		requestListener = listener;
		integration.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    GSLogger.d("Requesting with: "+bidToken);
			    
			    try {
    			    int daysSinceInstall = integration.getGsAds().GetServices().GetUser().GetDaysSinceInstall();
    			    String segment = "0+";
    			    // Days since install map to segments: 0 to 2 gives 0+, 3 to 7 gives 3+, and 8
    			    // or more gives 8+.
    			    if (daysSinceInstall >= 8) segment = "8+";
    			    else if (daysSinceInstall >= 3) segment = "3+";
    			    		
    			    // The hints string uses single quotes; a failure while reading user data only
    			    // skips the hints, and the load below still runs.
    			    String extraHints = "{'iap': '"+(integration.getGsAds().GetServices().GetUser().GetUserIap() ? "yes" : "no")+"','segment': '"+(integration.getGsAds().GetServices().GetUser().GetUserOrganic() ? "organic" : "paid")+"','retention': '"+segment+"'}";
                    GSLogger.d("Setting Extra: "+extraHints);
    			    videoAd.setExtraHints(new ExtraHints.Builder().extraData(extraHints).build());
			    } catch (Exception hintsEx) {
			        GSLogger.e("Failed to set extra hints: "+hintsEx.getMessage());
			    }
			    
		        try {
                    // Loads the ad named by the bid token, with the listener built in the
                    // constructor; any exception is only logged.
                    videoAd.loadAd(videoAd.buildLoadAdConfig().withBid(bidToken).withAdListener(videoAdListener).build());
		        } catch (Exception ex) {
		            GSLogger.e("Failed to load ad from bid: "+ex.getMessage());
		        }
			}
		});
		
		
	}

	/**
	 * Show video to the user. GSAds reference should be provided to coordinate event delivery.
	 * @param gsAds the GSAds instance
	 * @param activity the activity to be used
	 * @param listener listener to handle events
	 */
	@Override
	public void ShowVideo(GSAds gsAds, final Activity activity, AdsDisplayListener listener) {
		this.displayListener = listener;
		this.gsAds = gsAds;
		// Reset for each show so an impression from an earlier show cannot turn a new error into a
		// success.
		this.impressionLogged = false;
		
	    try {
    	    // If show throws, the error is only logged and no display listener event is sent from
    	    // here.
    	    videoAd.show();
	    } catch (Exception ex) {
	        GSLogger.e("Failed to show ad from bid: "+ex.getMessage());
	    }
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {
	}

		
}
