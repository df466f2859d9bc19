/*
 * Bids for rewarded video through AdmobIntegration, with win counting inherited from
 * BidderWinTracker. requestBid either fetches an eCPM from AdsSettings.ADMOB_BID_URL or reuses a
 * price cached in static fields. Both paths then wait for the rewarded video to become ready
 * before calling onBidResult or onBidFailed on the Auction. The wait stops early on NO_FILL, or
 * when shouldSkipWait sees a higher bid. attachSlot must run before requestBid, because both paths
 * use the integration.
 */
package com.jalnolix.gsads.mediators.admob;

import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsads.rewarded.AdsDisplayer;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.rewarded.BidderWinTracker;
import com.jalnolix.gsads.rewarded.auction.Auction;
import com.jalnolix.gsads.rewarded.auction.BidRecord;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;

import org.json.JSONObject;

public class AdmobRewardedBidder extends BidderWinTracker {
    /**
     * The cache is shared by all instances: cachedDay holds a currentDay value and cachedPrice the
     * last fetched ecpm times 100. The values -1 and 0 mark an empty cache.
     */
    private static int cachedDay = -1;
    private static int cachedPrice = 0;
    private String appId;
    private String bidId; // kintamasis Bid'o numeriui
    private AdmobIntegration integration;

    @Override
    public String getToken() {
        // Returns the id from the last bid response, or the empty string until a response carries
        // one.
        return bidId;
    }

    public AdmobRewardedBidder(String appKey) {
        super("ADMOB");
        this.appId = appKey;
        this.integration = null;
        this.bidId = "";
    }

    @Override
    public String getName() {
        return "ADMOB";
    }

    @Override
    public int currentDay() {
        // Only the day of the month in the default time zone, 1 to 31, and this number is all the
        // cache compares.
        final Calendar c = Calendar.getInstance();
        return c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void attachSlot(AdsSlot slot) {
        for (GSAdsListener i : slot.GetAds().GetIntegrations()) {
            if (i instanceof AdmobIntegration) integration = (AdmobIntegration) i;
        }
        if (integration == null) {
            GSLogger.w("Can't bind admob bidder to slot - no integration registered");
        } else {
            GSLogger.d("AdmobBidder binded to slot");
        }
    }

    @Override
    public void requestBid(final Auction auction) {
        // Stored wins are loaded with the integration's activity, which needs attachSlot to have
        // set integration.
        loadWins(integration.getActivity());
        final Bidder bidder = this;
        final String country = auction.getUser().GetUserCountry();

        GSLogger.d("Requesting Admob for " + country);

        int day = currentDay();

        // Auctions with one item never call the server. Other auctions call it when the cache is
        // empty, the day changed, or USE_WINS or USE_SERVER_CALLBACK is on. Example: cachedPrice
        // 250 from today, both flags off and a two-bidder auction take the cached path.
        if ((cachedPrice == 0 ||
                day != cachedDay ||
                AdsSettings.USE_WINS ||
                AdsSettings.USE_SERVER_CALLBACK)
                && !auction.isOneItemAuction()) {

            final String url = AdsSettings.ADMOB_BID_URL + "app=" + this.appId + "&country=" + country + "&user_id=" + auction.getUser().GetUserID() + "&wins=" + getWins();

            GSLogger.d("ADMOB URL: " + url);

            new GSHTTPHelper(url).MakeRequest(true, new GSHTTPListener() {
                @Override
                public void OnError(String err) {
                    auction.onBidFailed(bidder, err);
                }

                @Override
                public void OnSuccess(String data) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // The price is ecpm times 100, truncated: 2.345 becomes 234.
                        int price = (int) (json.getDouble("ecpm") * 100);
                        // The auction timeout is multiplied by 1000 and added to the Admob prepare
                        // wait. Example: 5000 ms plus 3 with 500 ms steps gives (5000 + 3000) /
                        // 500 = 16 checks.
                        int maxloops = (AdsSettings.PREPARE_MAX_WAIT_ADMOB + (auction.getTimeout() * 1000)) / AdsSettings.PREPARE_ONE_WAIT;

                        if (json.has("id")) {
                            bidId = json.getString("id"); // isparsiname Bid id is JSON
                        }
                        // The cache is refreshed before the wait, so later auctions can reuse this
                        // price even if this video never gets ready.
                        cachedPrice = price;
                        cachedDay = currentDay();

                        while (!integration.isRewardedReady() && maxloops > 0) {
                            try {
                                Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                            } catch (Exception ex) {
                            }

                            maxloops--;

                            // NO_FILL ends the wait early instead of using the whole budget.
                            if (integration.getState() == LoadState.NO_FILL) {
                                break;
                            }
                            if (shouldSkipWait(auction, price)) {
                                break;
                            }
                        }

                        // A price counts only with a ready video; otherwise a failure is reported
                        // with the integration's load state.
                        if (integration.isRewardedReady()) {
                            auction.onBidResult(bidder, price, "");
                        } else {
                            auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                        }
                    } catch (Exception ex) {
                        // JSON errors, such as a missing ecpm field, end here as a bid failure
                        // with the exception message.
                        auction.onBidFailed(bidder, ex.getMessage());
                    }
                }
            });
        } else {
            int fastPrice = cachedPrice;
            // One-item auctions bid 1 instead of the cached price.
            if (auction.isOneItemAuction()) {
                GSLogger.d("Running fast rewarded auction");
                fastPrice = 1;
            }
            final int bidPrice = fastPrice;
            GSLogger.d("Return cached value: " + bidPrice + " for date " + day);
            new GSAsync(new Runnable() {
                @Override
                public void run() {
                    // Same wait budget and exit rules as the server path, using the cached or fast
                    // price.
                    int maxloops = (AdsSettings.PREPARE_MAX_WAIT_ADMOB + (auction.getTimeout() * 1000)) / AdsSettings.PREPARE_ONE_WAIT;

                    while (!integration.isRewardedReady() && maxloops > 0) {
                        try {
                            Thread.sleep(AdsSettings.PREPARE_ONE_WAIT);
                        } catch (Exception ex) {
                        }

                        maxloops--;

                        if (integration.getState() == LoadState.NO_FILL) {
                            break;
                        }
                        if (shouldSkipWait(auction, bidPrice)) {
                            break;
                        }
                    }

                    if (integration.isRewardedReady()) {
                        auction.onBidResult(bidder, bidPrice, "");
                    } else {
                        auction.onBidFailed(bidder, "Has bid but video not prepared / " + integration.getState());
                    }
                }
            });
        }
    }

    @Override
    public void notifyWon() {
    }

    public boolean shouldSkipWait(final Auction auction, int price) {
        // With ADS_NETWORK_WAIT on, the wait always runs its full course. Otherwise it stops once
        // another bid is strictly higher: highest 300 against price 250 skips, while 250 against
        // 250 keeps waiting.
        if (AdsSettings.ADS_NETWORK_WAIT) return false;

        int highestBid = auction.getHighestBid();
        if (highestBid > price) {
            GSLogger.d("Skipping Admob wait: " + highestBid + " > " + price);
            return true;
        }

        return false;
    }

    @Override
    public void reportStatus(Bidder.BidStatus status) {
    }

    @Override
    public AdsDisplayer createDisplayer(BidRecord record) {
        return new AdmobRewardedDisplayer(integration, record.slot, this);
    }
}
