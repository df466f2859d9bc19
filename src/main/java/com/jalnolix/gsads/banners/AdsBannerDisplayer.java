package com.jalnolix.gsads.banners;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * One banner of one network: loads, attaches to the container, hides, reports size and visibility.
 */
public interface AdsBannerDisplayer {
    int GetHeight(Activity activity);

    int GetWidth(Activity activity);

    int GetVisibility();

    void HideBanner();

    /**
     * Load first; the request listener hands back the displayer to show.
     */
    void LoadBanner(String gameSlot, AdsBannerRequestListener listener);

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    void SetBannerVisibility(int viewVisibility);

    void ShowBanner(ViewGroup root, AdsBannerDisplayListener listener);
}
