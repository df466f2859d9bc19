/*
 * Holds registered banner providers and hands out a displayer from the one whose name matches
 * AdsSettings.BANNER_PROVIDER, choosing again on every request so a changed setting takes effect.
 * It also owns one shared overlay layout. That layout is added lazily to the activity content view
 * and moved to the top or bottom edge each time a banner view is asked for. Callers get that same
 * layout back every time.
 */
package com.jalnolix.gsads.banners;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

public class BannerManager
{
    private GSAds ads;
    private ViewGroup bannerLayout;
    private List<BannerProvider> providers;
    private BannerProvider selectedProvider;

    public BannerManager(GSAds _ads)
    {
        ads = _ads;
        providers = new LinkedList<BannerProvider>();
    }

    public AdsBannerDisplayer getBannerDisplayer(Activity activity)
    {
        // Selection runs first and overwrites selectedProvider, so hasSelectedProvider reflects
        // the most recent request.
        selectProvider();

        BannerProvider provider = selectedProvider;
        if(provider == null)
        {
            GSLogger.d("Failed to find banner provider: " + AdsSettings.BANNER_PROVIDER);
            return null;
        }

        return provider.createDisplayer(activity);
    }

    public GSAds getAds()
    {
        return ads;
    }

    public boolean hasSelectedProvider()
    {
        return (selectedProvider != null);
    }

    public boolean hasProviders()
    {
        return !providers.isEmpty();
    }

    private void showBannerLayout(Activity activity)
    {
        // The overlay is created only once and starts hidden; later calls, even from another
        // activity, reuse the same view.
        if(bannerLayout == null)
        {
            RelativeLayout cover = new RelativeLayout(activity);
            cover.setVisibility(View.GONE);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            activity.addContentView(cover, params);
            bannerLayout = cover;
        }
        bannerLayout.setVisibility(View.VISIBLE);
    }

    private void selectProvider()
    {
        String providerName = AdsSettings.BANNER_PROVIDER;
        // Cleared before the scan so an unmatched name leaves null; when several providers share
        // the name, the last one added wins.
        selectedProvider = null;
        for(BannerProvider provider : providers)
        {
            if(providerName.equals(provider.getName()))
            {
                selectedProvider = provider;
            }
        }
    }

    public void addProvider(BannerProvider newProvider)
    {
        providers.add(newProvider);
        GSLogger.d("New banner provider: " + newProvider.getName());
    }

    public ViewGroup getBannerView(Activity act, AdsBannerEnum position)
    {
        showBannerLayout(act);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Any position other than TOP or BOTTOM, including null, falls through to bottom gravity.
        if(position == AdsBannerEnum.TOP)
        {
            params.gravity = Gravity.TOP;
        }
        else if(position == AdsBannerEnum.BOTTOM)
        {
            params.gravity = Gravity.BOTTOM;
        }
        else
        {
            GSLogger.e("AdsBannerManager: GetBannerView: unhandled gravity param (would use default bottom): " + position);
            params.gravity = Gravity.BOTTOM;
        }
        // Replaces the params given at creation with these FrameLayout params carrying the chosen
        // gravity.
        bannerLayout.setLayoutParams(params);
        return bannerLayout;
    }
}
