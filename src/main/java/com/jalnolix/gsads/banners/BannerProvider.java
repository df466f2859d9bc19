/*
 * Named source of banner displayers; BannerManager matches getName against the configured
 * provider.
 */
package com.jalnolix.gsads.banners;

import android.app.Activity;

public interface BannerProvider
{
	String getName();
	AdsBannerDisplayer createDisplayer(Activity act);
}
