/*
 * Shows a Vungle rewarded video for one auction win, tied to the placement entry that was loaded
 * when the bidder created it. Readiness checks ask the SDK about that exact placement. ShowVideo
 * hands playback and every later callback to VungleIntegration.playVideo.
 */
package com.jalnolix.gsads.mediators.vungle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsads.mediators.PlacementFloor;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSLogger;

public class VungleDisplayer implements AdsDisplayer 
{
	private AdsSlot slot;
	private VungleBidder bidder;
	private VungleIntegration integration;
	private PlacementFloor placementEntry;
	private AdsDisplayListener listener;
	private GSAds ads;
	
	public VungleDisplayer(VungleIntegration integration,AdsSlot slot,Bidder bidder,PlacementFloor placementEntry)
	{
		this.integration=integration;
		this.slot=slot;
		// The bidder must be a VungleBidder, or the cast throws ClassCastException.
		this.bidder=(VungleBidder)bidder;
		this.placementEntry=placementEntry;
	}
	
	@Override
	public Bidder GetBidder() {
		return bidder;
	}

	@Override
	public String GetPlacement() {
		return placementEntry.id;
	}

	@Override
	public AdsSlot GetSlot() {
		return slot;
	}

	@Override
	public boolean IsVideoPrepared() 
	{
		// The bidder checks with a null entry, but this asks the SDK about this specific
		// placement.
		return integration.isPlayable(placementEntry);
	}

	@Override
	public void RequestVideo(Context context,AdsRequestListener2 listener) 
	{
		if (integration.isPlayable(placementEntry))
			listener.onRequestComplete();
		else
			listener.OnRequestFailed("Video is not prepared for displayer");
	}

	@Override
	public void ShowVideo(GSAds ads, Activity activity, AdsDisplayListener listener) 
	{
		try
		{
			// The bidder is told it won before playback starts.
			bidder.onWon(activity);
			this.listener=listener;
			this.ads=ads;
			// The listener and ads are stored first, and the catch block reports a failure through
			// those stored fields.
			integration.playVideo(placementEntry,activity,listener,this);
		}
		catch (Exception exc)
		{
			GSLogger.d("Failed to show vungle: "+exc.getMessage());
			this.listener.OnVideoFailed(exc.getMessage());
			this.ads.DisplayerFinished(this,false,false);
			this.ads.Failed(integration,"VUNGLE");
		}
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
	public boolean IsOutofTime() {
		return false;
	}

	@Override
	public void OnActivityResult(int requestCode, int resultCode, Intent data) {

	}

}
