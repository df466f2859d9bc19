/*
 * Wraps the Unity Ads SDK and tracks which placements are loaded. The constructor loads the
 * configured placement floors, adds the given placement at floor 0, sorts the list by user
 * country, and initializes the SDK; the first load starts when initialization completes. Load
 * callbacks enable the loaded placement and set status. Show callbacks route the outcome to the
 * current displayer, disable the shown placement and load again. UnityBidder and UnityDisplayer
 * read readiness, the best entry and the max bid, all worked out from the enabled flags and floors
 * in mediatorEntries. Every load call here requests placementName.
 */
package com.jalnolix.gsads.mediators.unity;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.PlacementFloor;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSLogger;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.List;

public class UnityIntegration implements GSAdsListener {
    /**
     * Overwritten in the constructor before any load call can use it.
     */
    private String placementName = "rewardedVideo";
    private String gameId;

    private Activity activity;
    private UnityDisplayer displayer;
    private List<PlacementFloor> mediatorEntries;

    /**
     * Reset by each showVideo, set by the click callback, and passed to the displayer on
     * completion.
     */
    private boolean clicked;

    /**
     * Starts as INITING and becomes HAS_VIDEO, ERROR_LOAD, NO_FILL or FAILED_TO_INIT from SDK
     * callbacks; UnityBidder polls it while waiting.
     */
    private LoadState status;
    private IUnityAdsLoadListener loadListener;
    private IUnityAdsShowListener showListener;

    public UnityIntegration(GSAds gsAds, Activity act, String app, String placement) {
        activity = act;
        gameId = app;

        displayer = null;
        clicked = false;

        status = LoadState.INITING;

        mediatorEntries = PlacementFloor.loadFloors(gsAds.GetServices().GetSettings(), "UNITY");

        // The constructor's placement is always in the list, even with no configured floors, so
        // once it loads it can be chosen as the best entry.
        mediatorEntries.add(new PlacementFloor(0, placement));
        mediatorEntries = PlacementFloor.sortFloors(mediatorEntries, gsAds.GetUser().GetUserCountry());

        placementName = placement;
        // Test mode is on only when IS_TEST equals exactly 1.
        boolean isTest = AdsSettings.IS_TEST == 1;

        GSLogger.d("UnityAdsIntegration: initing Unity Ads (test mode: "+isTest+")");

        loadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String s) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsAdLoaded: " + s);

                setPlacementEnabled(s, true);

                // After enabling, this is false only if the loaded id matches no entry, which is
                // then treated as ERROR_LOAD.
                if (hasReadyVideo()) {
                    status = LoadState.HAS_VIDEO;
                } else {
                    status = LoadState.ERROR_LOAD;
                }
            }

            @Override
            public void onUnityAdsFailedToLoad(String s, UnityAds.UnityAdsLoadError unityAdsLoadError, String s1) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsFailedToLoad: " + s + " / " + s1);

                // NO_FILL is kept apart from other errors because UnityBidder stops waiting early
                // on it.
                if (unityAdsLoadError == UnityAds.UnityAdsLoadError.NO_FILL) {
                    status = LoadState.NO_FILL;
                } else {
                    status = LoadState.ERROR_LOAD;
                }
            }
        };

        showListener = new IUnityAdsShowListener() {
            @Override
            public void onUnityAdsShowClick(String s) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowClick: " + s);
                clicked = true;
            }

            @Override
            public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: " + s + ", state = " + unityAdsShowCompletionState);

                if (displayer != null) {
                    if (unityAdsShowCompletionState == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: completed");
                        displayer.onVideoFinished(clicked);
                    } else {
                        GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: skipped");
                        displayer.onVideoCancelled();
                    }
                } else {
                    GSLogger.d("UnityAdsIntegration: onUnityAdsShowComplete: finished without displayer, do nothing");
                }

                // The shown ad is used up, so its placement is disabled until the next load
                // reports it again.
                setPlacementEnabled(s, false);

                // load again
                UnityAds.load(placementName, loadListener);
            }

            @Override
            public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowFailure: " + s + ", error = " + unityAdsShowError.toString() + ", message = " + s1);

                if (displayer != null) {
                    displayer.onVideoFailed(s1);
                } else {
                    GSLogger.d("UnityAdsIntegration: onUnityAdsShowFailure: finished without displayer, do nothing");
                }

                setPlacementEnabled(s, false);

                // load again
                UnityAds.load(placementName, loadListener);
            }

            @Override
            public void onUnityAdsShowStart(String s) {
                GSLogger.d("UnityAdsIntegration: onUnityAdsShowStart: " + s);
            }
        };

        // Both listeners are built before this call so the completion callback can start loading
        // at once.
        UnityAds.initialize(activity.getApplicationContext(), gameId, isTest, new IUnityAdsInitializationListener() {
            @Override
            public void onInitializationComplete() {
                GSLogger.d("UnityAdsIntegration: onInitializationComplete");
                UnityAds.load(placementName, loadListener);
            }

            @Override
            public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                GSLogger.d("UnityAdsIntegration: onInitializationFailed: " + error.toString() + ", " + message);

                // No load is attempted after a failed init, so no placement becomes enabled and
                // isVideoPrepared stays false.
                status = LoadState.FAILED_TO_INIT;
            }
        });
    }

    @Override
    public void SetUserID(String user) {
    }

    @Override
    public void SetDaysSinceInstall(int days) {
    }

    @Override
    public void SetUserIap(boolean iap) {
    }

    @Override
    public void SetUserCountry(String country) {
        // Re-sorts the existing entries, enabled flags included, for the new country.
        mediatorEntries = PlacementFloor.sortFloors(mediatorEntries, country);
    }

    @Override
    public void SetUserOrganic(boolean organic) {
    }

    public LoadState getStatus() {
        return status;
    }

    private void setPlacementEnabled(String placementId, boolean enabled) {
        for (PlacementFloor me : mediatorEntries) {
            // Every entry with a matching id is changed, so duplicate ids toggle together.
            if (me.id.equals(placementId)) {
                me.setEnabled(enabled);
            }
        }
    }

    public boolean hasReadyVideo() {
        for (PlacementFloor e : mediatorEntries) {
            if (e.isEnabled()) {
                return true;
            }
        }

        return false;
    }

    public boolean isVideoPrepared() {
        return hasReadyVideo();
    }

    public Activity getActivity() { return activity; }

    /**
     * Looks at all entries whether enabled or not, starting from 0; floors 0, 150 and 90 give 150.
     */
    public int getMaxBid() {
        int max = 0;

        for (PlacementFloor me : mediatorEntries) {
            int floor = me.floor;

            if (floor > max) {
                max = floor;
            }
        }

        return max;
    }

    /**
     * Returns the highest floor among enabled entries; a tie keeps the one earlier in sorted
     * order, and null means nothing is loaded.
     */
    public PlacementFloor getBestEntry() {
        PlacementFloor floor = null;

        for (PlacementFloor fl : mediatorEntries) {
            if (fl.isEnabled() && (floor == null || floor.floor < fl.floor)) {
                floor = fl;
            }
        }

        return floor;
    }

    public void showVideo(Activity activity, UnityDisplayer displayer, PlacementFloor floor) {
        // Stored so the show callbacks know which displayer to notify.
        this.displayer = displayer;
        this.activity = activity;

        clicked = false;

        try {
            GSLogger.d("UnityAdsIntegration: ShowVideo: placement = " + floor.id);
            // A null floor throws here and is reported as "No placement".
            UnityAds.show(activity, floor.id, showListener);
        } catch (Exception ex) {
            this.displayer.onVideoFailed("No placement");
            this.displayer = null;
        }
    }

    public boolean isOutOfTime() { return false; }

    @Override
    public String getSlotId() { return ""; }

    @Override
    public void OnInternetAvailable() {
    }

    @Override
    public Bidder getRewardedSlot(AdsSlot slot, String userId) {
        // Each call makes a new bidder, passing the slot ID as its game id.
        return new UnityBidder(slot.GetID());
    }

    @Override
    public void showInterstitial(String userId, AdsSlotInterstitial slot, AdsInterstitialType type) {
    }

    @Override
    public void OnActivityResult(int request, int response, Intent intent) {
    }

    @Override
    public void OnNewSession() {
    }

    @Override
    public void onSessionEnd() {
    }

    @Override
    public void setUserConsent(boolean status) {
    }
}
