/*
 * A named ad slot holding its bidders in insertion order; adding a bidder also attaches the slot
 * to it.
 */
package com.jalnolix.gsads.interstitial;

import com.jalnolix.gsads.GSAds;

import java.util.LinkedList;
import java.util.List;

public class AdsSlotInterstitial
{
	private GSAds ads;
	private List<InterstitialBidder> bidders;
	private String id;

	public AdsSlotInterstitial(GSAds _ads, String _id)
	{
		ads = _ads;
		id = _id;
		
		bidders = new LinkedList<InterstitialBidder>();
	}

	/**
	 * Returns this so that bidders can be chained.
	 */
	public AdsSlotInterstitial AddBidder(InterstitialBidder iBidder)
	{
		bidders.add(iBidder);
		
		iBidder.attachSlot(this);
		
		return this;
	}

	public GSAds GetAds()
	{
		return ads;
	}

	public List<InterstitialBidder> GetBidders()
	{
		return bidders;
	}
	
	public String GetBiddersCSV()
	{
		// Every name gets a trailing comma: bidders a and b give "a,b,", and no bidders give "".
		String ret = "";
		
		for(InterstitialBidder bidder : bidders)
		{
			ret += bidder.getName() + ",";
		}
		
		return ret;
	}
	
	public String GetID()
	{
		return id;
	}
	
	@Override
	public String toString()
	{
		return id;
	}
}
