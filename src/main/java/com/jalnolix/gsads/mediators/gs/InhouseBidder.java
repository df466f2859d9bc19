/*
 * Requests an in-house bid from a server, filters the offers it returns, and picks one at random
 * with each offer weighted, reporting the result through a BidCallback. requestBid first reloads
 * today's win count from shared preferences. It then either returns the bid held in static fields,
 * or sends a query with user and app data to the bid URL. In the response, offers are dropped when
 * a per-day or lifetime show cap is reached or when the package-install condition fails. The
 * chosen offer is stored in the static fields, which every instance shares, and reported. onWon
 * increments the win count and saves it.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InhouseBidder {

    /**
     * Last picked bid, shared by all instances; a price of 0 means nothing is cached, and
     * cachedDay is the day of the month when it was picked.
     */
    private static int cachedPrice;
    private static int cachedDay;
    private static String cachedReqId;
    private static String cachedFinalId;
    private static String cachedPromo;


    /**
     * Wins counted for the day in winsDay; loadWins sets the count back to 0 when that day is not
     * the current one.
     */
    private int wins;
    private int winsDay;

    /**
     * Writes both values under the gi_ keys with commit, which blocks until the write is done; any
     * failure is only logged.
     */
    public synchronized void saveWins(Context ctx) {
        try {
            SharedPreferences.Editor ed = ctx.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE).edit();
            ed.putInt("gi_wins", wins);
            ed.putInt("gi_wins_day", winsDay);
            ed.commit();
        } catch (Exception e) {
            GSLogger.w("Failed to save wins: "+e.getMessage());
        }
    }

    /**
     * Missing keys read as 0; the stored day is compared with currentDay(), a day of the month
     * from 1 to 31, and a mismatch resets wins to 0 with today as the new day.
     */
    public synchronized void loadWins(Context ctx) {
        try {
            SharedPreferences shr = ctx.getSharedPreferences(AdsSettings.SHARED_FILE, Context.MODE_PRIVATE);
            wins = shr.getInt("gi_wins", 0);
            winsDay = shr.getInt("gi_wins_day", 0);
            if(winsDay!=currentDay())
            {
                wins = 0;
                winsDay = currentDay();
            }
        } catch (Exception e) {
            GSLogger.w("Failed to load wins: "+e.getMessage());
        }
    }


    /**
     * Increments the in-memory count without locking, then saves through the mediator's context;
     * any exception there is logged, and the count stays incremented in memory.
     */
    public void onWon() {
        wins++;
        try {
            saveWins(sdk.getAds().GetContext());
        } catch (Exception e) {
            GSLogger.w("Failed OnWon: "+e.getMessage());
        }
    }

    /**
     * One offer that passed filtering; candidates built from promo-only bids leave packageName
     * null and installed and dailyCap at 0.
     */
    private class BidCandidate
    {
        public String reqId;
        public String packageName;
        public int price;
        public int installed;
        public int dailyCap;
        public int weight;
        public String promo;
    }

    private GsMediator sdk;

    /**
     * Day of the month from the default Calendar, 1 to 31; it is used both for the wins reset and
     * for cache expiry.
     */
    public int currentDay()
    {
        int day  = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        return day;
    }

    public InhouseBidder(GsMediator _sdk)
    {
        sdk = _sdk;
    }

    /**
     * Mode 1 returns true only when the package lookup succeeds (installed); mode 0 returns true
     * only when the lookup throws (not installed). Any other mode returns false. Example: mode 0
     * with the package present falls through to false.
     */
    public boolean isPackageInstalled(Context ctx, String packagename, int mode)
    {
        try {
            ctx.getPackageManager().getPackageInfo(packagename, 0);
            if(mode==1)
                return true;
        }catch (Exception e){
            if(mode==0)
                return true;
        }
        return false;
    }


    /**
     * The callback is called at once when the cached bid is used; otherwise it is called from the
     * HTTP listener once the request finishes.
     */
    public void requestBid(final BidCallback callback)
    {
        final String country = sdk.getAds().GetUser().GetUserCountry();
        loadWins(sdk.getAds().GetContext());

        // The cache shortcut needs a nonzero cached price picked on the same day of the month,
        // with both the wins and server-callback settings off.
        if(cachedPrice!=0 && currentDay()==cachedDay && !AdsSettings.USE_WINS && !AdsSettings.USE_SERVER_CALLBACK) {
            GSLogger.d("GIBidder: not using wins, can use cached");
            callback.onBidFound(cachedPrice, cachedReqId, cachedFinalId, cachedPromo);
            return;
        }

        // Payer is sent as 1 or 0, channel as organic or paid, and wins is the count just loaded
        // by loadWins.
        String url = AdsSettings.GS_BID_URL + "app=" + sdk.getAppId()+"&user_id="+sdk.getAds().GetUser().GetUserID()+"&dev_id="+sdk.getAds().GetUser().GetDeviceID()+"&payer="+(sdk.getAds().GetUser().GetUserIap()?1:0)+"&channel=" + (sdk.getAds().GetUser().GetUserOrganic()?"organic":"paid") + "&day=" + sdk.getAds().GetUser().GetDaysSinceInstall() + "&v=" + (sdk.getAds().GetServices().GetSDKVersion()) + "&country="+country+"&wins="+wins;
        GSLogger.d("Inhouse bidder cache url: "+url);
        GSHTTPHelper helper = new GSHTTPHelper(url);
        helper.MakeRequest(true,  new GSHTTPListener()
        {

            @Override
            public void OnError(String error)
            {
                GSLogger.d("BidHelper OnError");
                callback.onBidFailed(error);
            }

            @Override
            public void OnSuccess(String result)
            {


                try
                {
                    JSONObject root = new JSONObject(result);

                    // The optional top-level id defaults to an empty string and is passed on as
                    // the finalID of whichever candidate is picked.
                    String id = "";
                    if (root.has("id"))
                    {
                        id = root.getString("id");
                    }

                    JSONArray bids = root.getJSONArray("bids");
                    List<BidCandidate> candidates = new LinkedList<BidCandidate>();
                    // Sums today's shows only for packaged bids that pass the install check,
                    // counted before their own daily-cap check, so capped bids still add to the
                    // total.
                    int totalShow = 0;
                    for (int i = 0; i < bids.length(); i++)
                    {
                        JSONObject bid = bids.getJSONObject(i);
                        // A promo bid is first checked against its daily and lifetime caps, both
                        // keyed by the promo name. Without a package it becomes a candidate at
                        // once. With a package it falls through to the package checks below as
                        // well.
                        boolean isPromo = bid.has("promo");
                        String promo = "";
                        if (isPromo)
                        {
                            promo = bid.getString("promo");
                            // The eCPM is scaled by 100 and truncated: 1.239 becomes 123.
                            int price = (int) (100 * bid.getDouble("ecpm"));
                            int weight = bid.getInt("w");
                            int daily = bid.getInt("daily");
                            int total = bid.getInt("total");

                            if(sdk!=null) {
                                int shows = sdk.getInhouseShowCount(promo);
                                int global = sdk.getGlobalShowCount(promo);
                                GSLogger.d(promo + " shown " + shows + " times today of " + daily + " and global " + global + " from " + total);
                                if (shows >= daily) {
                                    continue;
                                }
                                if (global >= total)
                                    continue;
                            }

                            if(!bid.has("package")) {
                                BidCandidate cnd = new BidCandidate();
                                cnd.reqId = bid.getString("req_id");;
                                cnd.weight = weight;
                                cnd.price = price;
                                cnd.promo = promo;
                                candidates.add(cnd);
                                continue; // no package to check for this promo
                            }
                        }
                        // Packaged bids, including promo bids that carry a package, read their
                        // fields again here; their daily cap is keyed by req_id rather than by the
                        // promo name.
                        int price = (int) (100 * bid.getDouble("ecpm"));
                        String reqId = bid.getString("req_id");
                        String packageName = bid.getString("package");
                        int installed = bid.getInt("installed");

                        int daily = bid.getInt("daily");
                        int weight = bid.getInt("w");
                        if (isPackageInstalled(sdk.getAds().GetContext(), packageName, installed))
                        {
                            if(sdk!=null)
                            {
                                int shows = sdk.getInhouseShowCount(reqId);
                                totalShow+=shows;
                                GSLogger.d(reqId + " shown " + shows + " times today of " + daily);
                                if (shows >= daily)
                                {
                                    continue;
                                }
                            }

                            BidCandidate cnd = new BidCandidate();
                            cnd.reqId = reqId;
                            cnd.weight = weight;
                            cnd.price = price;
                            cnd.packageName = packageName;
                            cnd.installed = installed;
                            cnd.dailyCap = daily;
                            cnd.promo = promo;
                            candidates.add(cnd);
                        }
                    }

                    // Checked after the loop, so the request fails once the summed shows reach the
                    // limit, even when candidates remain.
                    if(totalShow>=AdsSettings.GS_TOTAL_MAX_SHOW){
                        GSLogger.d("BidHelper Max show");
                        callback.onBidFailed("No bid found");
                        return;
                    }

                    if (candidates.size() > 0)
                    {
                        // When the weights total 0 or less, nothing is picked and the code falls
                        // through to "No bid found".
                        int totalWeight = 0;
                        for (BidCandidate cnd : candidates)
                        {
                            totalWeight += cnd.weight;
                        }

                        if (totalWeight > 0)
                        {
                            // weighted random pick
                            int roll = (int)Math.floor(Math.random()*totalWeight);
                            for (BidCandidate cnd : candidates)
                            {
                                roll -= cnd.weight;
                                if (roll < 0)
                                {
                                    // Stored in the static cache so that later requests on the
                                    // same day can take the shortcut at the top of requestBid.
                                    cachedPrice = cnd.price;
                                    cachedDay = currentDay();
                                    cachedReqId = cnd.reqId;
                                    cachedFinalId = id;
                                    cachedPromo = cnd.promo;

                                    callback.onBidFound(cnd.price, cnd.reqId, id, cnd.promo);
                                    return;
                                }
                            }
                        }
                    }
                    GSLogger.d("BidHelper No bid");
                    callback.onBidFailed("No bid found");
                }
                catch (Exception e)
                {
                    GSLogger.d("BidHelper Exception");
                    callback.onBidFailed(e.getMessage());
                }
            }
        });
    }

}
