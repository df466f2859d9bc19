/*
 * Wraps the Pollfish SDK as a GSAds integration that loads rewarded surveys and reports their
 * display back to GSAds. The constructor loads the POLLFISH floors from settings, appends a zero
 * floor and sorts the floors for the user's country. It initialises the SDK only when survey
 * consent is given. SDK callbacks move the state field through values such as LOADING, HAS_VIDEO,
 * NO_FILL and INITING. A load walks the floor list from its last index down to 0, and a completed,
 * closed, rejected or ineligible survey schedules a new load. showVideo stores the listener and
 * displayer so that the open and close callbacks can report to them and then release them.
 */
package com.jalnolix.gsads.mediators.pollfish;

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
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.pollfish.Pollfish;
import com.pollfish.builder.Params;
import com.pollfish.callback.PollfishClosedListener;
import com.pollfish.callback.PollfishOpenedListener;
import com.pollfish.callback.PollfishSurveyCompletedListener;
import com.pollfish.callback.PollfishSurveyNotAvailableListener;
import com.pollfish.callback.PollfishSurveyReceivedListener;
import com.pollfish.callback.PollfishUserNotEligibleListener;
import com.pollfish.callback.PollfishUserRejectedSurveyListener;
import com.pollfish.callback.SurveyInfo;

import java.util.List;

public class PollfishIntegration implements GSAdsListener {

    private Activity activity;
    private String appKey;
    private LoadState state;
    /**
     * The floor that was current when a survey arrived; each new load clears it, and the bidder
     * reads it for its bid amount and its displayer.
     */
    private PlacementFloor readyFloor;
    private List<PlacementFloor> floors;

    private GSAds ads;
    /**
     * Index into floors of the floor being tried; it counts down from floors.size()-1 and reaches
     * -1 once all floors have been tried.
     */
    private int slotIndex;
    /**
     * Set by the completion callback and reset on show or rejection; on close, it decides between
     * finished and cancelled.
     */
    private boolean surveyCompleted;

    /**
     * Non-null only from showVideo until the close or not-eligible callback releases it.
     */
    private AdsDisplayListener listener;
    private PollfishDisplayer displayer;

    public PollfishIntegration(GSAds ads, Activity pActivity, String pKey) {
        activity = pActivity;
        appKey = pKey;
        state = LoadState.NONE;
        listener = null;
        this.ads = ads;
        surveyCompleted = false;

        floors = PlacementFloor.loadFloors(ads.GetServices().GetSettings(), "POLLFISH");
        // The zero floor with an empty id makes the list non-empty before sorting.
        floors.add(new PlacementFloor(0,""));
        floors = PlacementFloor.sortFloors(floors, ads.GetUser().GetUserCountry());

        initPollfish();
    }
    private void onSurveyReceived(SurveyInfo info)
    {
        GSLogger.d("PollfishIntegration: Reinit: onPollfishSurveyReceived: " + info.toString());
        // The floor at slotIndex is the one being tried when the survey arrived.
        PlacementFloor current = floors.get(slotIndex);

        GSLogger.d("PollfishIntegration: Reinit: onPollfishSurveyReceived: floor: " + ((current!=null) ? ""+current.floor : "null"));

        if (current!=null) {
            state = LoadState.HAS_VIDEO;
            readyFloor = current;
        } else {
            state = LoadState.ERROR_LOAD;
        }
    }

    private void onSurveyCompleted(SurveyInfo info)
    {
        GSLogger.d("PollfishIntegration: Reinit: onPollfishSurveyCompleted: survey: " + info.toString());
        surveyCompleted = true;
        // Completion also starts the next load; surveyCompleted stays true so that the later close
        // callback reports the reward.
        state = LoadState.INITING;
        scheduleRequest();
    }

    private void onUserNotEligible()
    {
        GSLogger.d("PollfishIntegration: Reinit: onUserNotEligible");
        // Only a survey being shown has a listener; otherwise this callback only reloads.
        if (listener!=null) {
            listener.OnVideoCancelled();
            ads.DisplayerFinished(displayer, false, false);
            listener = null;
        }

        state = LoadState.INITING;
        scheduleRequest();
    }

    private void onSurveyNotAvailable()
    {
        GSLogger.d("PollfishIntegration: Reinit: onSurveyNotAvailable");
        // Steps to the next floor down, e.g. with 3 floors the indices tried are 2, 1, 0, and the
        // next call, at -1, sets NO_FILL.
        slotIndex--;
        if (slotIndex>=0) {
            GSLogger.d("PollfishIntegration: Reinit: onSurveyNotAvailable: but more slots to check: " + slotIndex);
            tryCurrentFloor();
        } else {
            GSLogger.d("PollfishIntegration: Reinit: onSurveyNotAvailable: tried all placements");
            state = LoadState.NO_FILL;
        }
    }

    private void onPollfishOpened()
    {
        GSLogger.d("PollfishIntegration: Reinit: onPollfishOpened");
        if (listener!=null) {
            listener.OnVideoStarted();
        }
    }

    private void onPollfishClosed()
    {
        GSLogger.d("PollfishIntegration: Reinit: onPollfishClosed");
        if (listener!=null) {
            // The reward is reported only if completion happened during this show; both
            // DisplayerFinished flags follow surveyCompleted.
            if (surveyCompleted) listener.OnVideoFinished(); else listener.OnVideoCancelled();
            ads.DisplayerFinished(displayer, surveyCompleted, surveyCompleted);
            listener = null;
        }
        state = LoadState.INITING;
        scheduleRequest();
    }

    private void onUserRejectedSurvey()
    {
        GSLogger.d("PollfishIntegration: Reinit: onUserRejectedSurvey");
        surveyCompleted = false;
        state = LoadState.INITING;
        scheduleRequest();
    }

    @Override
    public void SetUserID(String pID) {

    }

    @Override
    public void SetUserCountry(String pCountry) {
        // Re-sorting does not reset slotIndex, so a load in progress continues with the same index
        // over the reordered list.
        floors = PlacementFloor.sortFloors(floors, pCountry);
    }

    @Override
    public void SetDaysSinceInstall(int pDays) {

    }

    @Override
    public void SetUserOrganic(boolean pOrganic) {

    }

    @Override
    public void SetUserIap(boolean pHasIap) {

    }

    @Override
    public void setUserConsent(boolean pHasConsent) {

    }

    @Override
    public void OnNewSession() {
        // A retry happens only after no fill; other states keep their current load.
        if (state==LoadState.NO_FILL) scheduleRequest();
    }

    @Override
    public boolean isEmptyOrNull(String s) {
        if (!GSAds.GetConsentSurveysPollfish()) {
            GSLogger.d("PollfishIntegration: DoesMatchPool: we have no consent, so returning false");
        }
        // Matches only the exact pool name "surveys", and null gives false; consent changes only
        // the log line, not the result.
        return (s!=null && s.compareTo("surveys")==0);
    }

    @Override
    public Bidder getRewardedSlot(AdsSlot adsSlot, String s) {
        // A new bidder for each call, keyed by the slot id; attachSlot later finds a
        // PollfishIntegration for it.
        return new PollfishBidder(adsSlot.GetID());
    }

    public Activity getActivity() {
        return activity;
    }

    public PlacementFloor getReadyFloor() {
        return readyFloor;
    }

    public LoadState getState() {
        return state;
    }

    public void tryCurrentFloor() {
        // Callers keep slotIndex between 0 and floors.size()-1 before calling; the method itself
        // only logs the floor id.
        PlacementFloor current = floors.get(slotIndex);

        GSLogger.d("PollfishIntegration: Load: trying: " + current.id);
    }

    public void scheduleRequest() {
        // The state becomes LOADING at once, so a bidder polling state sees a load in progress
        // before requestVideo runs.
        state = LoadState.LOADING;
        GSAsync loader = new GSAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Short pause before requestVideo inside the runnable; an interrupt is
                    // ignored.
                    Thread.sleep(10);
                } catch (Exception ex) {

                }
                requestVideo();
            }
        });

    }

    public void initPollfish() {
        // Release mode is on exactly when IS_TEST is 0.
        boolean isProduction = (AdsSettings.IS_TEST == 0);
        boolean consent = GSAds.GetConsentSurveysPollfish();
        GSLogger.d("PollfishIntegration: Reinit: reiniting (test mode: " + isProduction + "), (consent given: " + consent + ")");

        // Without consent no SDK listeners are registered, so no callback will ever update state.
        if (!consent) {
            GSLogger.w("PollfishIntegration: Reinit: consent wasn't given, so don't initialize");
            return;
        }

        // Captured by the lambdas; each one forwards an SDK event to the matching private handler.
        PollfishIntegration owner = this;

        PollfishSurveyReceivedListener onSurveyReceivedListener = (SurveyInfo info) -> owner.onSurveyReceived(info);
        PollfishUserNotEligibleListener onUserNotEligibleListener = () -> owner.onUserNotEligible();
        PollfishSurveyNotAvailableListener onSurveyNotAvailableListener= () -> owner.onSurveyNotAvailable();
        PollfishOpenedListener onPollfishOpenedListener = () -> owner.onPollfishOpened();
        PollfishClosedListener onPollfishClosedListener = () -> owner.onPollfishClosed();
        PollfishUserRejectedSurveyListener onUserRejectedSurveyListener = () -> owner.onUserRejectedSurvey();
        PollfishSurveyCompletedListener onSurveyCompletedListener = (SurveyInfo info) -> owner.onSurveyCompleted(info);


        // Reward mode on and offerwall off; every SDK callback goes through the handlers above.
        final Params params = new Params.Builder(appKey)
                .rewardMode(true) // Indicates whether the publisher app runs on Reward Mode
                .releaseMode(isProduction)
                .offerwallMode(false)
                .pollfishSurveyReceivedListener(onSurveyReceivedListener)
                .pollfishUserNotEligibleListener(onUserNotEligibleListener)
                .pollfishSurveyNotAvailableListener(onSurveyNotAvailableListener)
                .pollfishOpenedListener(onPollfishOpenedListener)
                .pollfishClosedListener(onPollfishClosedListener)
                .pollfishSurveyCompletedListener(onSurveyCompletedListener)
                .pollfishUserRejectedSurveyListener(onUserRejectedSurveyListener)
                .build();

        Pollfish.initWith(activity, params);
    }

    public void requestVideo() {
        GSLogger.d("PollfishIntegration: RequestVideo: requesting video");
        state = LoadState.LOADING;
        // Starts at the last floor and moves toward index 0 on each survey-not-available callback.
        slotIndex = floors.size()-1;
        // Cleared so that a floor from an earlier load cannot be reported while this one runs.
        readyFloor = null;
        tryCurrentFloor();
    }

    @Override
    public void OnInternetAvailable() {

    }

    @Override
    public void onSessionEnd() {
        // As on a new session, only a no-fill state is retried.
        if (state==LoadState.NO_FILL) scheduleRequest();

    }

    @Override
    public void showInterstitial(String s, AdsSlotInterstitial adsSlotInterstitial, AdsInterstitialType adsInterstitialType) {

    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) { }

    public void showVideo(PlacementFloor floor, Activity activity, AdsDisplayListener pListener, PollfishDisplayer pDisplayer) {
        // On failure, the caller's listener and GSAds are told directly, because nothing is stored
        // for the callbacks.
        if (isVideoPrepared(floor)) {
            listener = pListener;
            displayer = pDisplayer;
            surveyCompleted = false;

            // Listener and displayer are stored first so that the opened and closed callbacks can
            // reach them.
            Pollfish.show();
        } else {
            pListener.OnVideoFailed("Video is not prepared for displayer");
            ads.DisplayerFinished(pDisplayer, false, false);
            ads.Failed(this, "POLLFISH");
        }
    }

    @Override
    public String getSlotId() { return appKey; }

    public boolean isVideoPrepared(PlacementFloor pFloor) {
        // A null floor, as the bidder passes, checks this integration's state. A real floor, as
        // the displayer passes, defers to the SDK presence check and is not itself compared.
        if (pFloor == null) {
            return (state == LoadState.HAS_VIDEO);
        }

        return Pollfish.isPollfishPresent();
    }

}
