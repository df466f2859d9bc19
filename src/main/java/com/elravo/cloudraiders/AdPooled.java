package com.elravo.cloudraiders;

import com.jalnolix.gsads.interstitial.AdsDisplayerInterstitial;

// An interstitial pool and the displayer prepared for it
class AdPooled
{
	public String mPoolName;
	/**
	 * Stays null until a displayer has been prepared for this pool.
	 */
	public AdsDisplayerInterstitial mDisplayer = null;

	public AdPooled(String poolName)
	{
		mPoolName = poolName;
	}
}
