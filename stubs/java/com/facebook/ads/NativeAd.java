// Stand-in for Audience Network's NativeAd: loads a blank native ad (empty texts) for its
// placement; registering its views for interaction logs the impression, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private boolean loaded;
    private NativeAdListener listener;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public boolean isAdLoaded() {
        return loaded;
    }

    @Override
    public void destroy() {
        loaded = false;
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(final NativeLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId == null || placementId.isEmpty()) {
                config.listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement id"));
                return;
            }
            loaded = true;
            config.listener.onAdLoaded(this);
            config.listener.onMediaDownloaded(this);
        });
    }

    /**
     * Each text getter returns an empty string, whereas the real NativeAd returns the loaded ad's
     * texts.
     */
    public String getAdvertiserName() {
        return "";
    }

    public String getAdSocialContext() {
        return "";
    }

    public String getAdBodyText() {
        return "";
    }

    public String getAdCallToAction() {
        return "";
    }

    public void registerViewForInteraction(View view, MediaView mediaView, MediaView adIconView, List<View> clickableViews) {
        registeredView = view;
        final NativeAdListener l = listener;
        // The impression is logged right after registering, whether or not the view is on screen;
        // the real SDK logs it once the ad is actually shown.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (l != null) {
                l.onLoggingImpression(this);
            }
        });
    }

    public void unregisterView() {
        registeredView = null;
    }

    public static class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }

    public class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener l) {
            listener = l;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }
}
