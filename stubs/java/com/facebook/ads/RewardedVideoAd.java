// Stand-in for Audience Network's RewardedVideoAd: loads a blank rewarded video from the bid
// payload the bidder won with; showing it reports impression, completed and closed, on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private boolean loaded;
    private RewardedVideoAdListener listener;
    private ExtraHints extraHints;

    public RewardedVideoAd(Context context, String placementId) {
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

    public void setExtraHints(ExtraHints hints) {
        // The hints are stored but never read by loadAd here, unlike the SDK, which sends them
        // with the ad request.
        extraHints = hints;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(final RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Without a bid payload this stub always reports no fill, even with a valid placement
            // id.
            if (config.bid == null || config.bid.isEmpty()) {
                config.listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                return;
            }
            loaded = true;
            config.listener.onAdLoaded(this);
        });
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        final RewardedVideoAdListener l = listener;
        // Impression, completion and close all arrive in one main-thread task, while the real ad
        // reports them as the video plays and the user closes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onLoggingImpression(this);
            l.onRewardedVideoCompleted();
            l.onRewardedVideoClosed();
        });
        return true;
    }

    public static class RewardedVideoLoadAdConfig {
        final String bid;
        final RewardedVideoAdListener listener;

        RewardedVideoLoadAdConfig(String bid, RewardedVideoAdListener listener) {
            this.bid = bid;
            this.listener = listener;
        }
    }

    public class RewardedVideoAdLoadConfigBuilder {
        private String bid;
        private RewardedVideoAdListener listener;

        public RewardedVideoAdLoadConfigBuilder withBid(String bidPayload) {
            bid = bidPayload;
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener l) {
            listener = l;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(bid, listener);
        }
    }
}
