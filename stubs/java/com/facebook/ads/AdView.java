// Stand-in for Audience Network's banner AdView: loads a blank banner of its size for its
// placement and tells its listener, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private boolean loaded;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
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
        destroyed = true;
        loaded = false;
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    public void loadAd(final AdViewLoadConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || config.listener == null) {
                return;
            }
            if (placementId == null || placementId.isEmpty()) {
                config.listener.onError(this, new AdError(AdError.INTERNAL_ERROR_CODE, "Invalid placement id"));
                return;
            }
            // Any non-empty placement id loads here with no network request, whereas a real AdView
            // can also fail with no fill.
            loaded = true;
            config.listener.onAdLoaded(this);
        });
    }

    public static class AdViewLoadConfig {
        final AdListener listener;

        AdViewLoadConfig(AdListener listener) {
            this.listener = listener;
        }
    }

    public class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener l) {
            listener = l;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(listener);
        }
    }
}
