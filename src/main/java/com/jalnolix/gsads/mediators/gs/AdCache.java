/*
 * Holds one in-house ad and moves it through a small state machine. prepare() asks the
 * InhouseBidder for a bid. When the bid URL is http or https, the bid callback marks the ad ready
 * at once; otherwise it hands the URL to the VideoCache and marks the ad ready or failed when that
 * download ends. The bid payload and URL are kept so the id getters and isReadyForWebView can read
 * them later. reset() clears the loader's files and metadata, returns to INITED and prepares
 * again, and canLoad gates every prepare.
 */
package com.jalnolix.gsads.mediators.gs;

import com.jalnolix.gsads.AdsRequestListener2;
import com.jalnolix.gsservices.utils.GSLogger;

public class AdCache {
    private InhouseBidder bidder;
    private VideoCache loader;
    /**
     * The nurl of the last bid; it is null from the start of each prepare until a bid arrives, and
     * the id getters then fall back to loader ids.
     */
    private String bidPayload;
    private AdState state;
    private boolean canLoad;
    /**
     * Starts as "" so the prefix checks have a string before any bid; an empty URL counts as
     * neither http nor https.
     */
    private String bidUrl;
    private GsMediator mediator;

    public AdCache(GsMediator adsMediator) {
        mediator = adsMediator;
        bidder = new InhouseBidder(mediator);
        loader = new VideoCache(mediator);
        state = AdState.INITED;
        canLoad = true;
        bidUrl = "";
        // Loading starts in the constructor, since canLoad is already true, so building the cache
        // immediately requests a bid.
        prepare();
    }

    public String getCacheKey() {
        return loader.getFinalId();
    }

    /**
     * Returns the stored payload, or the loader's request id when none is present, e.g. before any
     * bid or when the bid's nurl was empty.
     */
    public String getBidId() {
        if (bidPayload == null || bidPayload.isEmpty()) {
            return getDefaultId();
        }

        return bidPayload;
    }

    public String getDefaultId() {
        return loader.getRequest();
    }

    public String getVideoId() {
        return loader.getVideoId();
    }

    public boolean isReady() {
        return state == AdState.READY;
    }

    public boolean isReadyForWebView() {
        return state == AdState.READY && !bidUrl.startsWith("http://") && !bidUrl.startsWith("https://");
    }

    /**
     * synchronized so two callers cannot both pass the state check and start two bids at once.
     */
    public synchronized void prepare() {
        if (!canLoad) {
            GSLogger.d("CACHE: Not preparing as we can't load");
            return;
        }

        // READY and LOADING are left alone so a loaded ad or an in-flight request is not replaced;
        // INITED and FAILED both start a new attempt.
        if (state != AdState.READY && state != AdState.LOADING) {
            GSLogger.d("CACHE: Preparing cache");
            state = AdState.LOADING;
            bidPayload = null;
            bidder.requestBid(new BidCallback() {
                @Override
                public void onBidFound(int bid, String url, String bidId, String nurl) {
                    GSLogger.d("CACHE: BidResult: " + bid + " req id: " + url);

                    // Store bid payload
                    bidPayload = nurl;
                    bidUrl = url;

                    // A web URL needs no download, so the ad becomes ready as soon as the bid
                    // arrives.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        GSLogger.d("CACHE: OnCacheReadyForWebview");
                        state = AdState.READY;
                    } else {
                        // Other URLs are downloaded first; READY is set only in the completion
                        // callback, FAILED on error.
                        loader.requestVideo(mediator.getAds().GetContext(), url, new AdsRequestListener2() {
                            @Override
                            public void onRequestComplete() {
                                GSLogger.d("CACHE: OnRequestCompleted");
                                state = AdState.READY;
                            }

                            @Override
                            public void OnRequestFailed(String reason) {
                                GSLogger.d("CACHE: RequestFailed: " + reason);
                                state = AdState.FAILED;
                            }
                        });
                    }
                }

                @Override
                public void onBidFailed(String reason) {
                    GSLogger.d("CACHE: BidFailed: " + reason);
                    state = AdState.FAILED;
                }
            });
        } else {
            GSLogger.d("CACHE: Not preparing cache due to its state: " + state);
        }
    }

    /**
     * Clearing and forcing INITED must come before prepare, because prepare skips a READY or
     * LOADING cache.
     */
    public void reset() {
        loader.clearCache();
        loader.resetCacheMeta();
        state = AdState.INITED;
        prepare();
    }

    public InhouseBidder getBidder() {
        return bidder;
    }

    /**
     * Only gates later prepare calls; an ad that is already READY or LOADING is kept.
     */
    public void setCanLoad(boolean val) {
        canLoad = val;
    }

    /**
     * Same as getBidId but falls back to the video id instead of the request id.
     */
    public String getResultId() {
        if (bidPayload == null || bidPayload.isEmpty()) {
            return getVideoId();
        }

        return bidPayload;
    }
}
