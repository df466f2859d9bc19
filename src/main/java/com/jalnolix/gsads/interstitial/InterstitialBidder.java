/*
 * A bidder for an interstitial slot: it loads an ad, is told its auction outcome or a failure
 * reason, and builds a displayer from a bid.
 */
package com.jalnolix.gsads.interstitial;

import com.jalnolix.gsads.interstitial.auctions.AuctionBid;
import com.jalnolix.gsads.interstitial.auctions.InterstitialAuction;

public interface InterstitialBidder
{
	public enum BidFailure
	{
		NO_BID,
		BID_TIMEOUT,
		NOT_HIGHEST_BID,
		INVALID_BID
	}
	
	public void loadAd();
	
	public String getName();
	
	public void attachSlot(AdsSlotInterstitial slot);
	public void reportFailure(BidFailure failure);
	public void handleAuctionResult(InterstitialAuction auction);
	
	public AdsDisplayerInterstitial createDisplayer(AuctionBid bid);
}
