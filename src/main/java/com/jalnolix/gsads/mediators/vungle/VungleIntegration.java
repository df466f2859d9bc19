/*
 * Drives the Vungle SDK: it initializes the SDK, keeps an ordered list of placements with price
 * floors, and loads one ad at a time for the bidder and displayer to use. Loading starts at the
 * last placement and moves down the list after each load error until one loads (HAS_VIDEO) or none
 * is left (NO_FILL). The shared index field ties each SDK load callback to the placement being
 * tried. playVideo reports start, finish, cancel or failure to the display listener and GSAds,
 * then always starts a new load.
 */
package com.jalnolix.gsads.mediators.vungle;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsads.GSAdsListener;
import com.jalnolix.gsads.g.LoadState;
import com.jalnolix.gsads.interstitial.AdsSlotInterstitial;
import com.jalnolix.gsads.interstitial.auctions.AdsInterstitialType;
import com.jalnolix.gsads.mediators.PlacementFloor;
import com.jalnolix.gsads.rewarded.AdsDisplayListener;
import com.jalnolix.gsads.rewarded.AdsSlot;
import com.jalnolix.gsads.rewarded.Bidder;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class VungleIntegration implements GSAdsListener
{
    private String appId;
    private Activity activity;
    /**
     * VungleBidder reads this state while it polls, and isPlayable(null) reads it too.
     */
    private LoadState state;
    /**
     * Position in placements of the placement currently loading; each load error moves it from the
     * end toward 0.
     */
    private int index;
    private List<PlacementFloor> placements;
    private PlacementFloor loadedEntry;
    private GSAds ads;
    private AdsDisplayListener listener;
    private VungleDisplayer displayer;
    /**
     * Both flags are reset at each playVideo and set by the SDK's click and reward callbacks; they
     * are only logged.
     */
    private boolean clicked,rewarded;
    private AdConfig adConfig;

    public VungleIntegration(GSAds ads,Activity activity,String appId,String defaultPlacement)
    {
        this.activity=activity;
        this.appId=appId;
        this.state= LoadState.NONE;
        this.listener=null;
        this.ads=ads;
        this.clicked=false;
        this.rewarded=false;

        // The default placement is always added, so the list is non-empty until SDK validation
        // removes entries.
        placements = PlacementFloor.loadFloors(ads.GetServices().GetSettings(),"VUNGLE");
        placements.add(new PlacementFloor(0,defaultPlacement));

        // Sorting by country decides the load order, since loading starts from the last element.
        placements=PlacementFloor.sortFloors(placements,ads.GetUser().GetUserCountry());

        initVungle();
    }

    @Override
    public Bidder getRewardedSlot(AdsSlot slot, String slotId)
    {
        // The bidder receives the slot's ID as its app id.
        return new VungleBidder(slot.GetID());
    }

    public void initVungle()
    {
        GSLogger.d("Vungle: Reiniting vungle");
        Vungle.init(appId, activity.getApplicationContext(), new InitCallback() {
            @Override
            public void onSuccess()
            {
                GSLogger.d("Vungle: inited successfully");
                // Configured placements that the SDK does not list as valid are dropped; if all
                // are dropped, requestVideo reports NO_FILL.
                final Collection<String> valid_placements=Vungle.getValidPlacements();

                ListIterator<PlacementFloor> itr = placements.listIterator();

                while (itr.hasNext())
                {
                    String pl = itr.next().id;
                    if (!valid_placements.contains(pl))
                    {
                        GSLogger.d("Vungle: removing placement as it's not in a valid list: '"+pl+"'");
                        itr.remove();
                    }
                }
                requestVideo();
            }

            @Override
            public void onError(VungleException exception)
            {
                GSLogger.d("Vungle: failed to init: " + exception.getMessage());
                // Exception code 9 triggers another full init with the same callbacks; other codes
                // leave state at ERROR_LOAD.
                state = LoadState.ERROR_LOAD;
                try {
                    if (exception.getExceptionCode() == 9)
                    {
                        initVungle();
                    }
                } catch (ClassCastException e) { }
            }

            @Override
            public void onAutoCacheAdAvailable(String s)
            {
                GSLogger.d("Vungle: onAutoCacheAdAvailable: "+s);
            }
        });
    }
    @Override
    public void OnNewSession() 
    {
    	// Only a finished no-fill is retried; a load in progress or a ready video is left alone.
    	if (state==LoadState.NO_FILL)
    		retryLoad();
    }

    public void requestVideo()
    {
        GSLogger.d("Vungle: requesting video");
        state=LoadState.LOADING;
        // Start at the last placement; with three entries the order tried is index 2, then 1, then
        // 0.
        index=placements.size()-1;
        // Cleared so the bidder never sees a floor from a previous load while this one runs.
        loadedEntry=null;

        if (index<0)
        {
            state=LoadState.NO_FILL;
            return;
        }
            loadPlacement();
    }

    public boolean isPlayable(PlacementFloor entry)
    {
        // With no entry, readiness comes from this class's own load state; with an entry, the SDK
        // is asked about that placement id.
        if (entry==null)
            return state==LoadState.HAS_VIDEO;

       return Vungle.canPlayAd(entry.id);
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) 
    {
    }

    @Override
    public void setUserConsent(boolean consents)
    {

    }

    @Override
    public void OnInternetAvailable() {

    }

    @Override
    public void SetUserID(String userID) {

    }

    @Override
    public void SetUserCountry(String country) {
        // Re-sorting changes which placement the next load starts from; the index of a load
        // already in progress is not adjusted.
        placements=PlacementFloor.sortFloors(placements,country);
    }

    @Override
    public void SetUserIap(boolean iap) {

    }

    @Override
    public void SetUserOrganic(boolean organic) {

    }

    @Override
    public void SetDaysSinceInstall(int days) {

    }

    @Override
    public String getSlotId() {
        return appId;
    }

    public Activity getActivity() {
        return activity;
    }

    public PlacementFloor getLoadedEntry() {
        return loadedEntry;
    }

    /**
     * Highest floor across all placements, or 0 when the list is empty; VungleBidder compares
     * auction bids against it to cut waits short.
     */
    public int getMaxFloor() {
        int result=0;
        for (PlacementFloor ent:placements)
        {
            if (ent.floor>result)
                result=ent.floor;
        }
        return result;
    }

    public LoadState getState()
    {
        return state;
    }

    public void loadPlacement()
    {
        String placement = placements.get(index).id;
        GSLogger.d("Vungle: trying: " + placement);
        Vungle.loadAd(placement, new LoadAdCallback() {
            @Override
            public void onAdLoad(String id)
            {
                GSLogger.d("Vungle: onAdLoad "+id);
                // The entry is taken by the current index, not looked up by the loaded id.
                PlacementFloor floor = placements.get(index);
                GSLogger.d("Vungle: onAdLoad floor: "+(floor!=null?floor.floor:"null"));
                if (floor!=null)
                {
                    state=LoadState.HAS_VIDEO;
                    loadedEntry=floor;
                }
                else
                {
                    state=LoadState.ERROR_LOAD;
                }
            }

            @Override
            public void onError(String placementReferenceId, VungleException exception) 
            {
                GSLogger.d("Vungle: onError: " + placementReferenceId + ", exception: " + (exception != null ? exception : "null"));
                // Moves on to the next placement toward the start of the list; after index 0
                // fails, state becomes NO_FILL.
                index--;
                if (index>=0)
                {
                    GSLogger.d("Vungle: failed, but more slots to check: " + index);
                    loadPlacement();
                }
                else
                {
                    GSLogger.d("Vungle: tried all placements");
                    state = LoadState.NO_FILL;
                }
                try
                {
                    // As with init errors, code 9 re-runs initVungle, which on success starts a
                    // fresh load from the end of the list.
                    if (exception.getExceptionCode() == 9)
                    {
                        initVungle();
                    }
                }
                catch (ClassCastException e)
                {
                    GSLogger.w("Vungle: exception on loading: "+e.getLocalizedMessage());
                }
            }
        });
    }

    public void retryLoad()
    {
        // With state set to LOADING at once, OnNewSession and onSessionEnd won't schedule another
        // retry while the delayed request is pending.
        state= LoadState.LOADING;
        new GSAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(10);
                }
                catch (Exception exc){

                }
                requestVideo();
            }
        });
    }

    @Override
    public void onSessionEnd() 
    {
    	if (state==LoadState.NO_FILL)
    		retryLoad();
    }

    public void playVideo(PlacementFloor entry,Activity current,final AdsDisplayListener listener,final VungleDisplayer displayer)
    {
        if (isPlayable(entry))
        {
            // The listener and displayer are kept in fields for the callbacks below; clearing the
            // listener after an end or an error means each play reports its outcome once.
            this.listener=listener;
            this.displayer=displayer;
            this.clicked=false;
            this.rewarded=false;
            Vungle.playAd(entry.id, adConfig, new PlayAdCallback()
            {
                @Override
                public void onAdEnd(String placementReferenceId)
                {
                    // The three-argument onAdEnd below does the reporting; this overload only
                    // logs.
                    GSLogger.d("Vungle: onAdEnd new (no callback would be called): "+placementReferenceId+", clicked =  "+clicked+", rewarded = "+rewarded);
                }

                @Override
                public void onAdStart(String placementReferenceId)
                {
                    GSLogger.d("Vungle: onAdStart: " + placementReferenceId);
                    if (VungleIntegration.this.listener != null)
                    {
                        VungleIntegration.this.listener.OnVideoStarted();
                    }
                }

                @Override
                public void onAdEnd(String placementReferenceId, boolean wasSuccessFulView, boolean wasCallToActionClicked)
                {
                    GSLogger.d("Vungle: onAdEnd: " + placementReferenceId+" / "+wasSuccessFulView+" / "+wasCallToActionClicked);
                    if (VungleIntegration.this.listener != null)
                    {
                        if (wasSuccessFulView)
                            VungleIntegration.this.listener.OnVideoFinished();
                        else
                            VungleIntegration.this.listener.OnVideoCancelled();

                        // GSAds is told the displayer finished, with view success and click as the
                        // SDK reported them.
                        ads.DisplayerFinished(VungleIntegration.this.displayer,wasSuccessFulView,wasCallToActionClicked);
                        VungleIntegration.this.listener=null;
                    }
                    // A new load always follows the end of a play, whether or not a listener was
                    // still attached; retryLoad replaces INITING with LOADING.
                    state=LoadState.INITING;
                    retryLoad();
                }
                @Override public void onError(String placementReferenceId, VungleException exception)
                {
                    GSLogger.d(
                            "Vungle: onError: " + placementReferenceId + ", exception: " + ((exception != null) ? exception.getMessage() : "null")
                    );
                    if (VungleIntegration.this.listener != null)
                    {
                        VungleIntegration.this.listener.OnVideoFailed(placementReferenceId);
                        ads.DisplayerFinished(VungleIntegration.this.displayer,false,false);
                        VungleIntegration.this.listener=null;
                        // On a play error GSAds also gets a failure for this integration, besides
                        // the displayer finishing unsuccessfully.
                        ads.Failed(VungleIntegration.this, "VUNGLE");
                    }
                    state = LoadState.ERROR_LOAD;
                    // retryLoad then overwrites ERROR_LOAD with LOADING.
                    retryLoad();
                }
                @Override
                public void creativeId(String creativeId)
                {
                    GSLogger.d("Vungle: creativeId: " + creativeId);
                }

                @Override
                public void onAdClick(String s)
                {
                    GSLogger.d("Vungle: onAdClick: " + s);
                    clicked=true;
                }
                @Override
                public void onAdViewed(String s)
                {
                    GSLogger.d("Vungle: onAdViewed: " + s);
                }
                @Override
                public void onAdLeftApplication(String s)
                {
                    GSLogger.d("Vungle: onAdLeftApplication: " + s);
                }
                @Override
                public void onAdRewarded(String s)
                {
                    GSLogger.d("Vungle: onAdRewarded: " + s);
                    rewarded=true;
                }
            });
        }
        else
        {
            // When the video is not playable, the same failure sequence as a play error runs at
            // once, without starting a reload.
            listener.OnVideoFailed("Video is not prepared for displayer");
            ads.DisplayerFinished(displayer,false,false);
            ads.Failed(this,"VUNGLE");
        }
    }

    @Override
    public void showInterstitial(String slotId, AdsSlotInterstitial slot, AdsInterstitialType load) {
    }
}
