/*
 * Bids for the Unity Ads network in a rewarded-video auction. attachSlot finds the
 * UnityIntegration among the slot's integrations. requestBid then either reuses a bid cached
 * earlier on the same day of the month, or fetches one over HTTP with the country, user id and win
 * count. In both paths it polls the integration until a video is prepared, the network reports no
 * fill, or a rival bid makes waiting pointless. It reports the larger of the bid and the best
 * enabled placement floor. The cached bid and day are static, so every UnityBidder instance shares
 * them.
 */
package com.jalnolix.gsads.mediators.unity;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.mediators.PlacementFloor;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.BidderWinTracker;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

import org.json.JSONObject;

public class UnityBidder extends BidderWinTracker {
    private UnityIntegration integration;
    /**
     * Holds the server's "id" from the latest response that contained one, and is returned as the
     * token; it stays empty until such a response arrives.
     */
    private String bidId;

    /**
     * Sent as the "app" query parameter; getRewardedSlot in UnityIntegration fills it with the
     * slot ID.
     */
    private String gameId;

    public UnityBidder(String gameId) {
        super("UNITY");

        this.gameId = gameId;
        integration = null;
        bidId = "";
    }

    @Override
    public String getToken() {
        return bidId;
    }

    /**
     * Returns the day of the month (1 to 31), so the 5th of one month matches the 5th of the next
     * when compared with cachedDay.
     */
    @Override
    public int currentDay() {
        Calendar calendar = Calendar.getInstance();

        return  calendar.get(Calendar.DATE);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        // If several integrations are UnityIntegration, the last one wins; if none is, the field
        // keeps its previous value.
        for (GSAdsListener integration : slot.GetAds().GetIntegrations()) {
            if (integration instanceof UnityIntegration) {
                this.integration = (UnityIntegration) integration;
            }
        }

        if (this.integration == null) {
            GSLogger.w("Can't bind unity bidder to slot - no integration registered");
        } else {
            GSLogger.d("UnityAdsBidder binded to slot");
        }
    }

    // last bid received from the server and the day of month it was received on
    private static int cachedDay = -1;
    /**
     * Zero means nothing is cached; the value is the ecpm times 100, truncated, so an ecpm of 1.25
     * is stored as 125.
     */
    private static int cachedBid = 0;

    @Override
    public void requestBid(final Auction auction) {
        // Uses integration, so attachSlot must have found one before requestBid runs or this
        // throws NullPointerException.
        loadWins(integration.getActivity());

        String country = auction.getUser().GetUserCountry();

        GSLogger.d("Requesting UnityAds for "+country);

        int date = currentDay();
        final UnityBidder nThis = this;

        // The cache is used only when a nonzero bid exists for today's day of month and neither
        // USE_WINS nor USE_SERVER_CALLBACK is on; otherwise the server is asked.
        if (cachedBid != 0 && date == cachedDay && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK) {
            GSLogger.d("Return cached value: " + cachedBid+" for date "+date);
            // wait for availability
            new GSAsync(new Runnable() {
                @Override
                public void run() {
                    // check if have ready video now
                    int maxWait = AdsSettings.PREPARE_MAX_WAIT_UNITY + auction.getTimeout() * 1000;
                    int maxTry = maxWait / AdsSettings.PREPARE_ONE_WAIT;

                    while (!integration.isVideoPrepared() && maxTry > 0) {
                        try {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        } catch (Exception ex) {}

                        maxTry --;

                        // The wait stops early on no fill, or when shouldSkipWait shows this bid
                        // cannot win.
                        if (integration.getStatus() == LoadState.NO_FILL || shouldSkipWait(auction, cachedBid)) {
                            break;
                        }
                    }

                    // The cached bid and the best floor are compared, so a cached 120 against a
                    // floor of 150 reports 150.
                    int finalBid = cachedBid;

                    if (integration.isVideoPrepared()) {
                        // getBestEntry is non-null here because isVideoPrepared means some entry
                        // is enabled.
                        int bid = integration.getBestEntry().floor;

                        if (bid > finalBid) {
                            finalBid = bid;
                        }

                        auction.onBidResult(nThis, finalBid, "");
                    } else {
                        auction.onBidFailed(nThis, "Has bid but video not prepared / "+integration.getStatus());
                    }
                }
            });
            // Skips the HTTP request when the cached path was taken.
            return;
        }

        // UNITY_BID_URL is appended to directly, so it must already end where query parameters can
        // start.
        String url = AdsSettings.UNITY_BID_URL+"app="+gameId+"&country="+country+"&user_id="+
                auction.getUser().GetUserID()+"&wins="+getWins();

        GSLogger.d("Unity URL: "+url);

        // make HTTP call
        GSHTTPHelper helper = new GSHTTPHelper(url);

        helper.MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnSuccess(String responseText) {
                try {
                    JSONObject result = new JSONObject(responseText);

                    // Truncates to an integer, so an ecpm of 1.239 becomes 123.
                    int bid = (int) (result.getDouble("ecpm") * 100);

                    int maxWait = AdsSettings.PREPARE_MAX_WAIT_UNITY + auction.getTimeout() * 1000;
                    int maxTry = maxWait / AdsSettings.PREPARE_ONE_WAIT;

                    if (result.has("id")) {
                        bidId = result.getString("id");
                    }

                    // The cache is written before waiting, so later requests on the same day can
                    // reuse it even if this one ends in onBidFailed.
                    cachedBid = bid;
                    cachedDay = currentDay();

                    // wait for availability!
                    while (!integration.isVideoPrepared() && maxTry > 0) {
                        try {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        } catch (Exception ex) {}

                        maxTry --;

                        if (integration.getStatus() == LoadState.NO_FILL || shouldSkipWait(auction, cachedBid)) {
                            break;
                        }
                    }

                    if (integration.isVideoPrepared()) {
                        PlacementFloor entry = integration.getBestEntry();

                        if (entry.floor > bid) {
                            bid = entry.floor;
                        }

                        auction.onBidResult(nThis, bid, "");
                    } else {
                        auction.onBidFailed(nThis, "Has bid but video not prepared / "+integration.getStatus());
                    }
                } catch (Exception ex) {
                    auction.onBidFailed(nThis, ex.getMessage());
                }
            }

            @Override
            public void OnError(String error) {
                auction.onBidFailed(nThis, error);
            }
        });
    }

    /**
     * The bid that can be reported is never above max(ourBid, maxBid), so a highest bid above both
     * cannot be beaten; for example highest 300, floor max 200 and our bid 150 return true. When
     * ADS_NETWORK_WAIT is set, the wait is never cut short.
     */
    public boolean shouldSkipWait(Auction auction, int ourBid) {
        if (AdsSettings.ADS_NETWORK_WAIT) {
            return false;
        }

        int highestBid = auction.getHighestBid();
        int maxBid = integration.getMaxBid();

        if (highestBid > maxBid && highestBid > ourBid) {
            GSLogger.d("Skipping Unity wait: "+highestBid+" > "+ourBid+" / "+maxBid);
            return true;
        }

        return false;
    }

    @Override
    public AdsDisplayer createDisplayer(BidRecord record) {
        // The displayer shares this bidder's integration, so it shows from the same placement
        // state the bid was based on.
        return new UnityDisplayer(integration, record.slot, this);
    }

    @Override
    public void reportStatus(Bidder.BidStatus status) {
    }

    @Override
    public void notifyWon() {
    }

    @Override
    public String getName() {
        // Matches the name passed to the superclass and returned by toString.
        return "UNITY";
    }
}
