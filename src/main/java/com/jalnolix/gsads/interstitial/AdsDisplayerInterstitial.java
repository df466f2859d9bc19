/*
 * Contract for an interstitial ad that can be requested and shown full screen. When IsNative is
 * true, it is instead laid out through ShowNative into the player, native and surface groups the
 * caller supplies. Each displayer links back to its slot and to the bidder that created it.
 */
package com.jalnolix.gsads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.AdsRequestListener2;

import java.util.List;

public interface AdsDisplayerInterstitial
{

	public abstract void ShowInterstitial(GSAds ads, Activity act,
			AdsDisplayInterstitialListener listener);

	public abstract void RequestInterstitial(Context cnt, AdsRequestListener2 listener);

	public abstract String GetAdID();

	public abstract String GetPlacement();

	/**
	 * AdsCache drops a cached displayer as soon as this returns true.
	 */
	public abstract boolean IsOutofTime();


	public abstract boolean IsNative();

	public abstract AdsNativeData GetNativeData();

	public abstract void ShowNative(GSAds ads, Activity act,
			AdsDisplayInterstitialListener listener, ViewGroup layPlayer, ViewGroup layNative,
			ViewGroup laySurface, List<View> allViews);

	public abstract void OnActivityResult(int requestCode, int resultCode, Intent data);

	public abstract boolean IsInterstitialPrepared();
	
	public abstract void OnCloseNative();
	
	public abstract AdsSlotInterstitial GetSlot();
	public abstract InterstitialBidder GetBidder();
}
