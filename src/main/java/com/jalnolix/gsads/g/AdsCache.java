/*
 * Caches at most one rewarded displayer and one interstitial, each with a ready flag and a cache
 * timestamp. Each timestamp is guarded by a static lock shared by all instances. Getters expire an
 * entry when its age in whole seconds exceeds a maximum cache time or when the displayer reports
 * itself out of time. Readiness checks use a separate failure limit and clear the entry once it is
 * passed.
 */
package com.jalnolix.gsads.g;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsservices.settings.AdsSettings;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class AdsCache
{
	private AdsDisplayer displayer;
	private Long displayerCachedAt;
	private boolean displayerReady;
	
	private AdsDisplayerInterstitial interstitial;
	private Long interstitialCachedAt;
	private boolean interstitialReady;
	
	private GSAds ads;
	
	public AdsCache(GSAds _ads)
	{
		ads = _ads;
		
		clearDisplayer();
		clearInterstitial();
		
		loadedAdIds = new LinkedList<String>();
	}
	
	public void cacheDisplayer(boolean isReady, AdsDisplayer displayer2)
	{
		this.displayerReady = isReady;
		this.displayer = displayer2;
		synchronized(displayerLock)
		{
			// The timestamp restarts on each store, so age counts from the latest store, not the
			// first.
			this.displayerCachedAt = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	public void clearDisplayer()
	{
		this.displayer = null;
		synchronized(displayerLock)
		{
			this.displayerCachedAt = null;
		}
		this.displayerReady = false;
		

	}

	public void cacheInterstitial(boolean isReady, AdsDisplayerInterstitial interstitial2)
	{
		this.interstitialReady = isReady;
		this.interstitial = interstitial2;
		synchronized(interstitialLock)
		{
			this.interstitialCachedAt = Calendar.getInstance().getTimeInMillis();
		}
	}
	
	public void clearInterstitial()
	{
		this.interstitial = null;
		synchronized (interstitialLock) {
			this.interstitialCachedAt = null;
		}
		
		this.interstitialReady = false;
	}
	
	public void resetInterstitial()
	{
		clearInterstitial();
	}

	public AdsDisplayer getDisplayer()
	{
		if(AdsSettings.CACHE_ENABLED == false)
			return null;
		
		// With nothing cached the age is 0, and clearing an already empty entry changes nothing
		// anyway.
		final long age = getDisplayerAge();
		
		if(age > AdsSettings.MAX_CACHE_TIME)
		{
			clearDisplayer();
		}
		
		if(this.displayer != null && this.displayer.IsOutofTime())
		{
			clearDisplayer();
		}
		
		return this.displayer;
	}
	
	public AdsDisplayerInterstitial getInterstitial()
	{
		if(AdsSettings.CACHE_INTER_ENABLED == false)
			return null;
		
		final long age = getInterstitialAge();
		
		if(age > AdsSettings.MAX_INTER_CACHE_TIME)
		{
			clearInterstitial();
		}
		
		if(this.interstitial != null && this.interstitial.IsOutofTime())
		{
			clearInterstitial();
		}
		
		return this.interstitial;
	}
	
	public boolean isDisplayerReady()
	{
		if(AdsSettings.CACHE_ENABLED == false)
			return false;
		
		
		// Uses MAX_FAILED_TIME, so an entry cached with isReady false is dropped once it is older
		// than that; with a limit of 30, a store made 31 seconds ago is cleared and false is
		// returned.
		if(getDisplayerAge() > AdsSettings.MAX_FAILED_TIME)
		{
			clearDisplayer();
		}
		
		if(this.displayerReady == false)
			return false;
		
		return true;
	}
	
	public void onDisplayerClosed(AdsDisplayer displayer)
	{
		clearDisplayer();
	}

	static final Object displayerLock = new Object();
	static final Object interstitialLock = new Object();
	
	public long getDisplayerAge()
	{
		synchronized(displayerLock)
		{
			if(this.displayerCachedAt == null)
				return 0;
			
			// Integer division truncates to whole seconds, so an age of 1999 ms gives 1.
			return (Calendar.getInstance().getTimeInMillis() - this.displayerCachedAt) / 1000;
		}
	}
	
	public long getInterstitialAge()
	{
		synchronized (interstitialLock)
		{
			if(this.interstitialCachedAt == null)
				return 0;
			
			return (Calendar.getInstance().getTimeInMillis() - this.interstitialCachedAt) / 1000;
		}
	}

	public boolean isInterstitialReady()
	{
		if(AdsSettings.CACHE_INTER_ENABLED == false)
			return false;
		
		// Same expiry rule as isDisplayerReady, using the interstitial limit
		// MAX_INTER_FAILED_TIME.
		if(getInterstitialAge() > AdsSettings.MAX_INTER_FAILED_TIME)
		{
			clearInterstitial();
		}
		
		if(this.interstitialReady == false)
			return false;
		
		return true;
	}
	
	public List<String> loadedAdIds;
}
