/*
 * Callbacks that GIAdsManager.init makes when the settings load or fail to load.
 */
package com.lorrario.ads;

public interface IAdsInitializationListener
{
	void OnInitializationComplete();
	void OnInitializationFailed();
}
