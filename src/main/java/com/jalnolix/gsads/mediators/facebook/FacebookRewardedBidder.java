/*
 * Rewarded-video bidder that obtains a real bid. requestBid starts a BidRequestTask, which posts
 * the JSON from buildBidRequest and lets BidResponseListener store the win and loss URLs here
 * before announcing the price. The auction then calls notifyWon or reportStatus, which request
 * those URLs. A loss reported before the URLs arrive is held in lossPending and lossReason and
 * sent once the reply comes.
 */
package com.jalnolix.gsads.mediators.facebook;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.Bidder.BidStatus;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookRewardedBidder implements Bidder {

	private String bidderKey;
	FacebookMediator integration;	
	/**
	 * Set from the reply's nurl and lurl fields; both stay null until a reply has been parsed.
	 */
	String winUrl;
	String lossUrl;
	/**
	 * Holds a loss that arrived before lossUrl was known; lossPending marks that one is waiting.
	 */
	BidStatus lossReason;
	boolean lossPending;
	
	public FacebookRewardedBidder(String key) {
		super();		
		bidderKey = key; 
		lossPending = false;
	}
	
	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Maps the auction status to the number written into the loss URL; any status not listed maps
	 * to 9.
	 */
	public int lossCode(BidStatus st) {
		switch (st) {
			case BID_TIMEOUT:
				return 2; // Bid Timeout
			case INVALID_BID:
				return 3; // Invalid bid
			case NOT_HIGHEST_BID:				
				return 102; // another bidder won
			default:
				return 9;
		}
	}
		
	
	@Override
	public String getName() { return "FB"; }
	@Override
	public String getToken() { return ""; }
	
	//Bind to fb integration to make bids.
	@Override
	public void attachSlot(AdsSlot slot) {		
		//Locate integration
		for (GSAdsListener l : slot.GetAds().GetIntegrations()) {
			// With several FacebookMediator integrations the last one found is kept; with none,
			// integration stays null and a warning is logged.
			if (l instanceof FacebookMediator) {
				integration = (FacebookMediator)l;				
			}
		}
		if (integration == null) {
			GSLogger.w("Can't bind fb bidder to slot - no integration registered");
		} else {
			GSLogger.d("FBBidder binded to slot");
		}
	}
	
	//starts an async request for the bid
	@Override
	public void requestBid(Auction auction) {
		// Returns at once; the outcome reaches the auction later through BidResponseListener as
		// onBidResult or onBidFailed.
		new GSAsync(new BidRequestTask(this, auction));
	};
		
	@Override
	public void notifyWon() {
		GSLogger.d("FB notifying of win");

		// Requests the win URL from the last parsed reply; the response and any error are only
		// logged.
		GSHTTPHelper helper = new GSHTTPHelper(winUrl);
		helper.MakeRequest(false, new GSHTTPListener() {		
			@Override
			public void OnError(String error) {
				GSLogger.d("OnWon error: "+error);			
			}

			@Override
			public void OnSuccess(String response) {
				GSLogger.d("OnWon success: "+response);	
			}
		});	
	}
		
	@Override
	public void reportStatus(BidStatus reason) {
		GSLogger.d("FB notifying of lost");

		// No reply parsed yet, so the status is saved for BidResponseListener to send when the
		// URLs arrive.
		if (lossUrl == null) {
			lossPending = true; lossReason = reason;
			return;
		}
		
		int lossCode = lossCode(reason); 
			
		// Replaces the ${AUCTION_LOSS} placeholder with the code, so NOT_HIGHEST_BID puts 102
		// there. The result is stored back in lossUrl.
		lossUrl = lossUrl.replace("${AUCTION_LOSS}", Integer.toString(lossCode));
		
		GSHTTPHelper helper = new GSHTTPHelper(lossUrl);
		helper.MakeRequest(false, new GSHTTPListener() {		
			@Override
			public void OnError(String error) {
				GSLogger.d("OnWon error: "+error);			
			}

			@Override
			public void OnSuccess(String response) {
				GSLogger.d("OnWon success: "+response);	
			}
		});	
	}

	@Override
	public AdsDisplayer createDisplayer(BidRecord data) {
		// The bid record's data is cast to String and becomes the bid token the displayer loads
		// with.
		return new FacebookRewardedDisplayer(integration, data.slot, this, (String)data.data);		
	}
	
	//Builds a bid request string for FB mediation
	final String buildBidRequest(Context context, String slotID, String gameID, int timeout) { 
	    String payload = "";

	    // Any exception below, from the package lookup to building the JSON, is caught and leaves
	    // the payload empty.
	    try {
	        PackageInfo pInfo = integration.getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);     
	    
	        String deviceIp= "0.0.0.0";
	        for (final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
	            final NetworkInterface cur = interfaces.nextElement();
	            for (final Enumeration<InetAddress> addrs = cur.getInetAddresses(); addrs.hasMoreElements();) {
	                final InetAddress inetAddress = addrs.nextElement();
	                if (inetAddress.isLoopbackAddress()) {
	                    continue;
	                }
	                String sAddr = inetAddress.getHostAddress();
	                String[] parts = TextUtils.split(sAddr, "%");
	                deviceIp = parts[0];
	            }
	        }	        

	        // Stays null without a telephony service; org.json's put with a null value leaves the
	        // carrier key out.
	        String carrierName = null;
	        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
	        if (telephonyManager != null) carrierName = telephonyManager.getNetworkOperatorName();
	        
	        	         
	        // ------------- Advertising ID -------------
	        AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
	        
	        // ifa is empty and dnt is 1 when no advertising ID info is returned or the user has
	        // limited ad tracking; otherwise dnt is 0. Screen height and width come from display
	        // metrics and appear under both the video impression and the device. buyeruid is the
	        // mediator's bidder token that BidRequestTask waited for.
	        JSONObject obj = new JSONObject() 
	        .put("id", AdsSettings.BIDDER_REQ_ID)
	        .put("imp", new JSONArray().put(new JSONObject () 
	            .put("id", AdsSettings.BIDDER_SLOT_ID)
	            .put("tagid", slotID)
	            .put("video", new JSONObject()              
	                .put("h", context.getResources().getDisplayMetrics().heightPixels)
	                .put("w", context.getResources().getDisplayMetrics().widthPixels) 
	                .put("linearity", 2)
	            )))
	        .put("app", new JSONObject()
	            .put("bundle", pInfo.packageName)
	            .put("ver", pInfo.versionName)
	            .put("publisher", new JSONObject()
	                .put("id", gameID)))
	        .put("device", new JSONObject()
	            .put("ua", System.getProperty("http.agent"))
	            .put("make", android.os.Build.MANUFACTURER)
	            .put("model", android.os.Build.MODEL)
	            .put("os", "Android")
	            .put("osv",  android.os.Build.VERSION.RELEASE)
	            .put("h", context.getResources().getDisplayMetrics().heightPixels)
	            .put("w", context.getResources().getDisplayMetrics().widthPixels)
	            .put("carrier", carrierName)
	            .put("ifa", idInfo == null? "" : idInfo.getId())
	            .put("dnt", idInfo == null || idInfo.isLimitAdTrackingEnabled()? 1 : 0)
	            )              
	        .put("user", new JSONObject()
	            .put("buyeruid", integration.getBidderToken())
	        )
	        .put("regs", new JSONObject()
	                .put("coppa", 0)                
	            )        
	        .put("at", 1)
	        .put("test", AdsSettings.IS_TEST)
	        .put("tmax", timeout)
	        .put("ext", new JSONObject()
	            .put("platformid", gameID)
	        );
	        
	        payload = obj.toString();
        
	    } catch (Exception e) {
	    	GSLogger.e("Failed to prepare bid: " +e.getMessage());
	    } 
	    
	    
	    // Empty when building failed; BidRequestTask posts whatever string is returned.
	    return payload;  	    
	}
	

}
