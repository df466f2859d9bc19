/*
 * Bids for the Vungle network in a rewarded-ad auction, then waits for the bound VungleIntegration
 * to have a video ready before answering. requestBid either reuses a price cached in static
 * fields, which every instance shares, or fetches one over HTTP. It then polls the integration
 * until the video is playable, the load reports no fill, or shouldSkipWait sees a better bid.
 * attachSlot must run before requestBid, shouldSkipWait or createDisplayer, since all three read
 * the integration it binds.
 */
package com.jalnolix.gsads.mediators.vungle;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.BidderWinTracker;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

public class VungleBidder extends BidderWinTracker
{
	 // last bid price, reused for the rest of the day of month it was fetched on
	 private static int cachedPrice=0;
	 /**
	  * -1 never equals a day of month (1 to 31), so the first request always goes to the server.
	  */
	 private static int cachedDay=-1;
	 
     private VungleIntegration integration;
     /**
      * bidId stays empty until a server reply carries an "id"; a reply without one keeps the
      * previous value.
      */
     private String appId,bidId;
     public VungleBidder(String appId)
     {
         super("VUNGLE");
         this.appId=appId;
         integration=null;
         bidId="";
     }
     @Override
     public String getToken() {
    	 return bidId;
     }
     @Override
     public int currentDay() {
       	// Only the day of month is returned, so the cache key is a number from 1 to 31 in the
       	// device's default calendar.
       	java.util.Calendar cal = java.util.Calendar.getInstance();
       	int day = cal.get(java.util.Calendar.DAY_OF_MONTH);
       	return day;
     }
     
     @Override
     public String toString()
     {
         return getName();
     }
     
     @Override
     public void notifyWon()
     {
     }

     @Override
     public void reportStatus(com.jalnolix.gsads.rewarded.Bidder.BidStatus status)
     {
     }

     @Override
     public void attachSlot(AdsSlot slot)
     {
         // Scans every integration of the slot; if several are VungleIntegration, the last one
         // found is kept.
         for (final GSAdsListener integration: slot.GetAds().GetIntegrations())
         {
             if (integration instanceof VungleIntegration)
             {
                 this.integration=(VungleIntegration)integration;
             }
         }
         // Here `integration` is the field again, since the loop variable is out of scope; it
         // stays null when no match was found.
         if (integration==null)
         {
             GSLogger.w("Can't bind vungle bidder to slot - no integration registered");
         }
         else
         {
             GSLogger.d("VungleBidder binded to slot");
         }
     }
     
     public boolean shouldSkipWait(final Auction auction,int targetPrice)
     {
    	 if(AdsSettings.ADS_NETWORK_WAIT)
    		return false; 
    	 int maxBit=auction.getHighestBid();
    	 int maxFloor=integration.getMaxFloor();
    	 // Skips only when the auction's best bid beats both the highest placement floor and this
    	 // bidder's price: best 500, max floor 300 and price 200 give true, while best 250 gives
    	 // false.
    	 if (maxBit>maxFloor&&maxBit>targetPrice)
    	 {
    		 GSLogger.d("Skipping Vungle wait: "+maxBit+" > "+targetPrice+" / "+maxFloor);
    		 return true;
    	 }

    	 return false;
     }

     @Override
     public void requestBid(final Auction auction) {
         loadWins(integration.getActivity());
         final VungleBidder bidder=this;

         String country = auction.getUser().GetUserCountry();
         GSLogger.d("Requesting Vungle for "+country);

         int today = currentDay();
         GSLogger.d("Cache try: "+cachedPrice+" "+today+" "+AdsSettings.USE_WINS+" "+AdsSettings.USE_SERVER_CALLBACK);

         // The cache is used only when a price was stored today and neither wins nor server
         // callbacks are enabled.
         if (cachedPrice!=0&&today==cachedDay && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK)
         {
        	 GSLogger.d("Return cached value: "+cachedPrice+" for date "+today);
        	 
        	 new GSAsync(new Runnable()
        	 {
				@Override
				public void run() 
    			{
	            	// The poll budget in milliseconds is split into fixed sleeps: 2000 ms plus a 3
	            	// s auction timeout, with 500 ms steps, allows 10 polls.
	            	int maxWaitTime=AdsSettings.PREPARE_MAX_WAIT_VUNGLE+auction.getTimeout()*1000;
	            	int maxWaits=maxWaitTime/AdsSettings.PREPARE_ONE_WAIT;
	            	while(!integration.isPlayable(null)&&maxWaits>0)
	            	{
	            		try {
							Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
						} catch (Exception e) {
						}
	    				maxWaits--;
	    				if (integration.getState()==LoadState.NO_FILL||shouldSkipWait(auction,cachedPrice))
	    				{
	    					break;
	    				}
	            	}
	            	// The reported price is the larger of the cached price and the floor of the
	            	// placement that actually loaded.
	            	int finalPrice = cachedPrice;
	    			if (integration.getLoadedEntry()!=null)
	    			{
	    				int loadedFloor = integration.getLoadedEntry().floor;
	    				if (loadedFloor>cachedPrice)
	    				{
	    					finalPrice=loadedFloor;
	    				}
	    			}
	    			// Polling can also end by timeout, no fill or skip, so playability is checked
	    			// again before bidding.
	    			if (integration.isPlayable(null))
	    			{
	    				auction.onBidResult(bidder,finalPrice,"");
	    			}
	    			else
	    			{
	    				auction.onBidFailed(bidder,"Has bid but video not prepared / "+integration.getState());
	    			}
    			}
        	 });
        	 
         }
         else
         {
        	 // loadWins is called with the integration's activity before getWins() is read into
        	 // this query.
        	 String url=AdsSettings.VUNGLE_BID_URL+"app="+appId+
        			 "&country="+country+
        			 "&user_id="+auction.getUser().GetUserID()+
        			 "&wins="+getWins();
        	 
        	 GSLogger.d("VUNGLE URL: "+url);
        	 new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener()
    		 {
    			 @Override
    			 public void OnSuccess(String data) 
    			 {
    				 try
    				 {
    					JSONObject json=new JSONObject(data);
    					// ecpm is converted to cents and truncated, so 1.239 becomes 123.
    					int price = (int) (100*json.getDouble("ecpm"));
    					int maxWaitTime=AdsSettings.PREPARE_MAX_WAIT_VUNGLE+auction.getTimeout()*1000;
    					int maxWaits=maxWaitTime/AdsSettings.PREPARE_ONE_WAIT;
    					if(json.has("id"))
    						bidId = json.getString("id");
    					while(!integration.isPlayable(null)&&maxWaits>0)
    					{
		            		try {
								Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
							} catch (Exception e) {
							}
		    				maxWaits--;
		    				if (integration.getState()==LoadState.NO_FILL||shouldSkipWait(auction,price))
		    				{
		    					break;
		    				}
    					}
    	    			int finalPrice = price;
    	    			if (integration.getLoadedEntry()!=null)
    	    			{
    	    				int loadedFloor = integration.getLoadedEntry().floor;
    	    				if (loadedFloor>price)
    	    				{
    	    					finalPrice=loadedFloor;
    	    				}
    	    			}
    	    			// The cache keeps the floor-adjusted price even when the video ends up not
    	    			// playable.
    	    			cachedPrice=finalPrice;
						cachedDay=currentDay();
    	    			if (integration.isPlayable(null))
    	    			{
    	    				auction.onBidResult(bidder,finalPrice,"");
    	    			}
    	    			else
    	    			{
    	    				auction.onBidFailed(bidder,"Has bid but video not prepared / "+integration.getState());
    	    			}
    				 } catch (Exception e) {
    					 auction.onBidFailed(bidder, e.getMessage());
    				}
    			 }
    				 
    			 @Override
    			 public void OnError(String message) 
    			 {
    				 auction.onBidFailed(bidder, message);
    			 }
    		 });
         }
     }

	@Override
	public String getName() {
		return "VUNGLE";
	}

	@Override
	public AdsDisplayer createDisplayer(BidRecord record) {
		// The displayer gets the placement that is loaded at the moment it is created.
		return new VungleDisplayer(integration,record.slot,this,integration.getLoadedEntry());
	}


}
