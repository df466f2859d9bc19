/*
 * Fetches one rewarded bid off the caller's thread. It waits for the mediator's bidder token,
 * builds the request through the bidder and posts it, then hands this task to BidResponseListener
 * so the reply reaches the same bidder and auction.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSLogger;

class BidRequestTask implements Runnable {
	final FacebookRewardedBidder bidder;
	final Auction auction; 

	BidRequestTask (FacebookRewardedBidder bidder, Auction auction) {
		this.bidder = bidder;
		this.auction = auction;
	}
	
    @Override
    public void run() {
        // Caps the token wait at MAX_REQUESTS sleeps of REQUESTS_TIMEOUT each; after that the
        // request is built and sent anyway, and an interrupted sleep does not use up a retry.
        int count = AdsSettings.MAX_REQUESTS;
        //Wait for bidder token if required
        while (bidder.integration.getBidderToken().isEmpty()) {
            try {
                Thread.sleep(AdsSettings.REQUESTS_TIMEOUT);                  
                count--;
            } catch (Exception ignored) {}                
            if (count <= 0) break;
        }
        
        String data = bidder.buildBidRequest(bidder.integration.getActivity(), bidder.integration.getSlotName(), bidder.integration.getGameSlot(), AdsSettings.BIDDER_TIMEOUT);
        GSLogger.d("bid request: "+data);
        
        GSHTTPHelper request = new GSHTTPHelper(AdsSettings.BIDDER_URL);
        request.SetPostData(data);
        request.MakeRequest(false, new BidResponseListener(this));
    }


}
