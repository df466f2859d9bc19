/*
 * Collects analytics events and app or ad lifecycle callbacks and fans them out to a list of
 * registered StatsSender objects. Senders join through WithSender or WithEarlySender, directly or
 * through the Activate helpers, and land in the shared senders list. Every broadcast first takes a
 * snapshot with GetSenders and then calls each sender without holding the lock. Game and payment
 * events are built as AdsEvent objects and passed to GSServices.RecordInnerEvent; auction, video
 * and lifecycle callbacks go straight to each sender with the current userId and connection state.
 * One-time events are detected through timestamps kept in SharedPreferences by CheckIfFirst.
 */
package com.jalnolix.gsservices.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProviderListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the advertising ID listener so that a late-arriving ID can still be pushed to every
 * registered sender through onAdidUpdated.
 */
public class Stats implements GSAdvertisingIDProviderListener {

    /**
     * Sender IDs are compared with StatsSender.GetID() in IsIntegrationActive and SendEventTo, so
     * a sender is found only if its GetID returns exactly one of these strings.
     */
    static public String SENDER_AWS = "AMA";
    static public String SENDER_FIREBASE = "FIREBASE";
    static public String SENDER_AF = "AF";
    static public String SENDER_D2D = "D2D";
    static public String SENDER_FB = "FB";


    /**
     * Starts as an empty string until SetUserID runs; most per-sender calls and every event
     * dispatch pass this value along.
     */
    protected String userId;



    /**
     * Holds every registered sender, including the early ones; additions to both lists happen
     * while holding this list's monitor.
     */
    protected List<StatsSender> senders;
    /**
     * Subset of senders that were added through WithEarlySender; SendQueued compares against it by
     * object identity, not by ID.
     */
    protected List<StatsSender> earlySenders;

    protected GSServices services = null;
    /**
     * Millisecond timestamps from System.currentTimeMillis; each stays 0 until the matching start
     * event runs, so durations computed before that are measured from the epoch.
     */
    protected long loadStartTime = 0;
    protected long prevEventTime = 0;
    protected long tutorialStartTime = 0;

    /**
     * If the advertising ID provider already has its result, senders are notified at once; if it
     * exists but is not ready, this object registers as its listener; if there is no provider,
     * neither happens.
     */
    public Stats(GSServices services) {
        this.services = services;
        this.userId = "";

        senders = new LinkedList<>();
        earlySenders = new LinkedList<>();

        // notify senders if the advertising id is already available
        if ((services.GetAdvertisingIDProvider() != null) && (services.GetAdvertisingIDProvider().GetResult()))
        {
            // The lists were just created, so at this point the notification reaches no sender;
            // senders added later do not get a replay of it.
            onAdidUpdated();
        }
        else if (services.GetAdvertisingIDProvider() != null) // else wait for it
        {
            services.GetAdvertisingIDProvider().ListenerAdd(this);
        }
    }

    /**
     * Iterates a snapshot, so a sender registered during the loop is not notified in this pass.
     */
    private void onAdidUpdated() {
        for (StatsSender sender : GetSenders()) {
            sender.OnADIDUpdated();
        }
    }

    /**
     * Synchronized on this Stats object so that two concurrent activations cannot both pass the
     * IsIntegrationActive check and register two AWS senders. Any exception thrown while the
     * sender is built is logged and swallowed, and no sender is registered.
     */
    synchronized public void ActivateAWSSender(Context applicationContext, String appId, String poolID, boolean early) {
        try
        {
            // Only logs the misuse; activation still continues.
            if (services.GetActivity() == null)
                GSLogger.e("Stats.ActivateAWSSender() is called before GSServices.Init() which may be called even if local notification received and through this break KPI metrics");

            GSLogger.d("Activating AWS Sender: " + appId + " / " + poolID + ", early: " + early);
            if (!IsIntegrationActive(SENDER_AWS))  {
                // Uses the application context rather than the caller's context, so the sender
                // does not hold on to an activity.
                StatsSender sender = new AwsStatsSender(services, applicationContext.getApplicationContext(), appId, poolID);
                if (early)
                    WithEarlySender(sender);
                else
                    WithSender(sender);
            } else {
                GSLogger.d("It's already activated!");
            }
        }
        catch (Exception e)
        {
            GSLogger.e("Can't activate AWS Sender: " + e.getMessage());
        }
    }


    /**
     * Same flow as the AWS activation: skip if a sender with the Firebase ID is already
     * registered, otherwise build it and register it as early or normal. Failures are logged and
     * swallowed.
     */
    synchronized public void ActivateFirebaseSender(boolean early) {
        try {
            GSLogger.d("Activating Firebase Sender: early: " + early);
            if (!IsIntegrationActive(SENDER_FIREBASE))  {
                StatsSender sender = new FirebaseStatsSender(services);
                if (early)
                    WithEarlySender(sender);
                else
                    WithSender(sender);
            } else {
                GSLogger.d("It's already activated!");
            }
        } catch (Exception e) {
            GSLogger.e("Can't activate Firebase Sender: " + e.getMessage());
        }
    }

    /**
     * Returns true only on the first call ever for a given eventName. A stored value of 0 means
     * the event was never seen, and the current time is written under that key. Example: the first
     * OnCreate finds no "install" key, stores the current time and returns true; every later call
     * reads that non-zero stamp and returns false. The keys used in this class are "install",
     * "startloading", "endloading" and "purchase".
     */
    public boolean CheckIfFirst(String eventName) {
        // remember the time this event happened for the first time
        SharedPreferences prefs = services.GetContext().getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
        long stamp = prefs.getLong(eventName, 0);
        if (stamp == 0)
        {
            SharedPreferences.Editor ed = services.GetContext().getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE).edit();
            ed.putLong(eventName, System.currentTimeMillis());
            // apply writes to disk in the background; the in-memory preferences already hold the
            // new value, so an immediate second call returns false.
            ed.apply();
            return true;
        }

        return false;
    }

    /**
     * Linear scan using equals. Each element of array is the receiver of equals, so elements must
     * be non-null; a null item never matches.
     */
    public boolean Contains(String[] array, String item) {
        for (String s : array) {
            if (s.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public void EventAssetsDownloadFinishWithType(String url, int size, int time, String assetType, String networkType) {
        // The url argument is stored under the "type" key. Size and time are forwarded unchanged,
        // with no unit conversion.
        AdsEvent evt = new AdsEvent("Assets_download_finish");
        services.RecordInnerEvent(evt.With("type", url).With("assets_type", assetType).With("connection", networkType).With("size", size).With("time_spent", time));
    }

    public void EventAssetsDownloadStartWithType(String url, int size, int time, String assetType, String networkType) {
        AdsEvent evt = new AdsEvent("Assets_download_start");
        services.RecordInnerEvent(evt.With("type", url).With("assets_type", assetType).With("connection", networkType).With("size", size).With("time_spent", time));
    }

    /**
     * Example: loading started at 1000 ms and the previous finish was at 1500 ms; a call at 2000
     * ms reports time_since_start 1000 and time_since_prev 500, then moves prevEventTime to 2000
     * so the next finish measures from this one.
     */
    public void EventFinishLoading() {
        // could be called multiple times

        if (CheckIfFirst("endloading"))
            logFirstLoadingFinish();

        long time = System.currentTimeMillis();
        AdsEvent evt = new AdsEvent("Finish_loading");
        services.RecordInnerEvent(evt.With("time_since_start", time - loadStartTime).With("time_since_prev", time - prevEventTime));
        prevEventTime = time;
    }

    public void EventLevelUp(int level) {
        services.RecordInnerEvent(new AdsEvent("Levelup").With("level", level));
    }

    /**
     * Passes all arguments straight to sendPurchase; the signature and original JSON are supplied
     * by the caller rather than parsed.
     */
    @Deprecated
    public void EventPurchase(final String originalJson, final String signature, final String price, final String currency, String sku, int amount, boolean validated, String name, boolean sandbox) {
        GSLogger.d("Stats: EventPurchase: variant 3, consider it's already validated");
        sendPurchase(originalJson, signature, price, currency, sku, amount, validated, name, sandbox);
    }

    /**
     * Extracts the original purchase JSON, its signature and the sandbox flag from
     * originalPurchaseJsonInfo, then forwards them with the explicit price data to sendPurchase.
     * The type argument becomes the purchase name.
     */
    public void EventPurchase(final String price, final String currency, final String productId, int quantity, boolean validated, String type, String originalPurchaseJsonInfo) {
        GSLogger.d("Stats: EventPurchase: variant 4, consider it's already validated");

        // the full response holds the original purchase JSON, its signature and the sandbox flag
        String origJSON = null;
        String signature = null;
        boolean jsonSandbox = false;
        if (originalPurchaseJsonInfo != null)
        {
            try
            {
                // If parsing fails, the exception is only logged and the purchase is still sent
                // with null JSON, null signature and sandbox false. Missing keys yield org.json's
                // opt defaults rather than an exception.
                JSONObject json = new JSONObject(originalPurchaseJsonInfo);
                origJSON = json.optString("originalJSON");
                signature = json.optString("signature");
                jsonSandbox = json.optBoolean("sandbox");
                GSLogger.d("Full response parsing:\noriginal json '" + origJSON + "'\nsignature: '" + signature + "'\nsandbox: " + jsonSandbox);
            }
            catch (JSONException e)
            {
                GSLogger.d("Full response parse exception: " + e.getLocalizedMessage());
            }
        }

        sendPurchase(origJSON, signature, price, currency, productId, quantity, validated, type, jsonSandbox);
    }



    public void EventSplashShown() {
        GSLogger.d("Stats: EventSplashShown");

        services.RecordInnerEvent(new AdsEvent("Splash_shown"));
    }

    public void EventStartLoading() {
        // could be called multiple times

        if (CheckIfFirst("startloading"))
            logFirstLoadingStart();

        // Records the event before the timers are set, so both timing fields are always 0 for this
        // event. Each later finish event then measures from these new timestamps.
        services.RecordInnerEvent(new AdsEvent("Start_loading").With("time_since_start", 0).With("time_since_prev", 0));
        loadStartTime = System.currentTimeMillis();
        prevEventTime = System.currentTimeMillis();
    }

    public void EventTutorialFinish() {
        long time = System.currentTimeMillis();
        // If EventTutorialStart was never called, tutorialStartTime is 0 and the reported value is
        // the current epoch time in milliseconds.
        services.RecordInnerEvent(new AdsEvent("Tutorial_finish").With("time_since_start", time - tutorialStartTime));
    }

    public void EventTutorialStart() {
        // The duration is computed right after the start time is stored, so it is close to 0.
        tutorialStartTime = System.currentTimeMillis();
        services.RecordInnerEvent(new AdsEvent("Tutorial_start").With("time_since_start", System.currentTimeMillis() - tutorialStartTime));
    }

    public void EventTutorialStep(String name) {
        services.RecordInnerEvent(new AdsEvent("Tutorial_step").With("step", name).With("time_since_start", System.currentTimeMillis() - tutorialStartTime));
    }

    /**
     * Matches on the senderId field rather than GetID() and returns the first match; it returns
     * null when no sender matches.
     */
    public StatsSender GetSender(String GSSenderId)
    {
        synchronized (senders)
        {
            for (StatsSender sender : senders)
            {
                if (sender.senderId.equals(GSSenderId))
                    return sender;
            }
        }
        return null;
    }

    /**
     * Copies under the lock so callers can iterate and call senders without holding it; the copy
     * does not reflect senders added later.
     */
    public List<StatsSender> GetSenders() {
        // do defensive copy for anonymous objects and other threads
        List<StatsSender> copy = new LinkedList<>();
        synchronized (senders) {
            for (StatsSender v : senders)
            {
                copy.add(v);
            }
            return copy;
        }
    }

    /**
     * Same snapshot as GetSenders, but of the early list and taken under that list's own monitor.
     */
    public List<StatsSender> GetSendersEarly() {
        List<StatsSender> copy = new LinkedList<>();
        synchronized (earlySenders) {
            for (StatsSender v : earlySenders)
            {
                copy.add(v);
            }
            return copy;
        }
    }

    public String GetUserID() {
        return userId;
    }


    /**
     * Checked under the senders lock; the Activate methods rely on it to avoid registering a
     * second sender with the same ID.
     */
    public boolean IsIntegrationActive(String senderId) {
        synchronized (senders) {
            for (StatsSender statsSender : senders) {
                if (statsSender.GetID().equals(senderId))
                    return true;
            }
            return false;
        }
    }

    // transfer payments monitoring calls to our statistics
    public void NativePayInit(String library, String libVersion) {

        // Each NativePay method records one inner event tagged native = 1, with the SKU and any
        // reason or status passed through as given.
        services.RecordInnerEvent(
                new AdsEvent("gspay_init")
                        .With("implementation", library)
                        .With("version", libVersion)
                        .With("native", 1)
        );
    }

    /**
     * failReason must be non-null because its toString() result is stored.
     */
    public void NativePayPurchaseFailed(String productId, GSPayFailReason failReason, String errorInfo) {
        services.RecordInnerEvent(new AdsEvent("gspay_purchase_failed")
                .With("sku", productId)
                .With("fail_reason", failReason.toString())
                .With("full_error_info", errorInfo)
                .With("native", 1));
    }

    public void NativePayPurchaseNotReady(String productId, String reason) {
        services.RecordInnerEvent(new AdsEvent("gspay_purchase_not_ready")
                .With("sku", productId)
                .With("unready_reason", reason)
                .With("native", 1));
    }

    public void NativePayPurchaseStarted(String productId) {
        services.RecordInnerEvent(new AdsEvent("gspay_purchase_started")
                .With("sku", productId)
                .With("native", 1));
    }

    public void NativePayPurchaseSucceeded(String productId) {
        services.RecordInnerEvent(new AdsEvent("gspay_purchase_succeeded")
                .With("sku", productId)
                .With("native", 1));
    }

    public void NativePayPurchaseUnavailable(String productId) {
        services.RecordInnerEvent(new AdsEvent("gspay_purchase_unavailable_sku")
                .With("sku", productId)
                .With("native", 1));
    }

    public void NativePayValidationFailed(String productId, String status) {
        services.RecordInnerEvent(new AdsEvent("gspay_validation_failed")
                .With("sku", productId)
                .With("status", status)
                .With("native", 1));
    }

    public void NativePayValidationStarted(String productId) {
        services.RecordInnerEvent(new AdsEvent("gspay_validation_started")
                .With("sku", productId)
                .With("native", 1));
    }

    public void NativePayValidationSucceeded(String productId) {
        services.RecordInnerEvent(new AdsEvent("gspay_validation_succeeded")
                .With("sku", productId)
                .With("native", 1));
    }



    /**
     * Each auction, bidder and video callback below follows the same pattern: log, snapshot the
     * senders, and call the matching sender method with userId and the current connection state.
     */
    public void OnAuctionCompleted(String slotId, String adType, String bidders, String winnerName, float completeTime){
        GSLogger.d("--- OnAuctionCompleted: " + slotId + " / " + bidders + " / " + winnerName + " / " + completeTime);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnAuctionCompleted(userId, services.GetConnectionState(), slotId, adType, bidders, winnerName, completeTime);

    }

    public void OnAuctionFailed(String slotId, String adType, String bidders){
        GSLogger.d("--- OnAuctionFailed: " + slotId + " / " + bidders);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnAuctionFailed(userId, services.GetConnectionState(), slotId, adType, bidders);

    }

    public void OnAuctionStarted(String slotId, String adType, String bidders){
        GSLogger.d("--- OnAuctionStarted: " + slotId + " / " + bidders);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnAuctionStarted(userId, services.GetConnectionState(), slotId, adType, bidders);
    }

    public void OnAuctionTimedout(String slotId, String adType, String missedBidders){
        GSLogger.d("--- OnAuctionTimedout: " + slotId + " / " + missedBidders);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnAuctionTimedout(userId, services.GetConnectionState(), slotId, adType, missedBidders);
    }

    public void OnBidderFailed(String slotId, String bidderName, String reason){
        GSLogger.d("--- OnBidderFailed: " + slotId + " / " + bidderName + " / " + reason);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnBidderFailed(userId, services.GetConnectionState(), slotId, bidderName, reason);
    }

    /**
     * Install is recorded once per stored preferences; App_launch is recorded on every call, after
     * the install check.
     */
    public void OnCreate(){
        // log install only the first time
        if (CheckIfFirst("install"))
            logInstall();

        logAppLaunch();
    }

    public void OnImpressionConfirm(String impressionId, String customData0, String customData1, String customData2, int success){
        GSLogger.d("--- OnImpressionConfirm: " + impressionId + " / " + customData0 + " / " + customData1 + " / " + customData2 + " / " + success);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnImpressionConfirm(userId, services.GetConnectionState(), impressionId, customData0, customData1, customData2, success);
    }

    // advertising id provider callback
    @Override
    public void OnInfoReceived(boolean isAdvertisingIDReady, boolean isUserIDReady, String userId) {
        // The parameters are ignored; any update from the provider simply re-notifies all current
        // senders.
        onAdidUpdated();
    }

    public void OnInit() {
        GSLogger.d("--- OnInit");

        // The ID is read from the user object on each call, so senders get whatever is current at
        // init time.
        String appsflyer_id = services.GetUser().GetAFID();

        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnInit(userId, appsflyer_id, services.GetConnectionState(), services.GetSDKVersion());

    }

    /**
     * Unlike most callbacks, this one does not pass userId to the senders.
     */
    public void OnInitAds(String keysHash){
        GSLogger.d("--- OnInitAds: " + keysHash);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnInitAds(services.GetConnectionState(), keysHash);
    }

    public void OnInsentiveShown(String adId, String fid){
        GSLogger.d("--- OnInsentiveShown: " + adId + " / " + fid);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnInsentiveShown(userId, services.GetConnectionState(), adId, fid);
    }

    public void OnItemUsed(String gameSlot){
        GSLogger.d("--- OnItemUsed: " + gameSlot);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnItemUsed(userId, services.GetConnectionState(), gameSlot);
    }

    public void OnLogGIResult(
            int hasBid,
            int videoReady,
            int waitCount,
            int maxWait,
            int won,
            int statusOrdinal){
        GSLogger.d("--- OnLogGIResult: "
                + hasBid + " / "
                + videoReady + " / "
                + waitCount + " / "
                + maxWait + " / "
                + won + " / "
                + statusOrdinal
        );
        // The six integers are forwarded unchanged, with no range checks.
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnLogGIResult(
                    services.GetConnectionState(),
                    hasBid,
                    videoReady,
                    waitCount,
                    maxWait,
                    won,
                    statusOrdinal
            );
    }

    /**
     * Pause and resume pass only the connection state, not userId.
     */
    public void OnPause(){
        GSLogger.d("--- OnPause");
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnPause(services.GetConnectionState());

    }

    public void OnPrerollPlayed(String prerollFileName){
        GSLogger.d("--- OnPrerollPlayed: " + prerollFileName);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnPrerollPlayed(userId, services.GetConnectionState(), prerollFileName);
    }

    public void OnRequestVideo(String slotId, String bidderName, AdsRequestPersonalizedEnum adRequestPersonalizedEnum){
        GSLogger.d("--- OnRequestVideo: " + slotId + " / " + bidderName + ", personalized = " + adRequestPersonalizedEnum);

        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnRequestVideo(userId, services.GetConnectionState(), slotId, bidderName, adRequestPersonalizedEnum);
    }

    public void OnRequestVideoCompleted(String slotId, String bidderName, String adId, String fid, AdsRequestPersonalizedEnum adRequestPersonalizedEnum){
        GSLogger.d("--- OnRequestVideoCompleted: " + slotId + " / " + bidderName + " / " + adId + " / " + fid + ", personalized = " + adRequestPersonalizedEnum);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnRequestVideoCompleted(userId, services.GetConnectionState(), slotId, bidderName, adId, fid, adRequestPersonalizedEnum);
    }

    public void OnRequestVideoFailed(String slotId, String bidderName, String reason, String adId, String fid, AdsRequestPersonalizedEnum adRequestPersonalizedEnum){
        GSLogger.d("--- OnRequestVideoFailed: " + slotId + " / " + bidderName + " / " + adId + " / " + fid + ", personalized = " + adRequestPersonalizedEnum);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnRequestVideoFailed(userId, services.GetConnectionState(), slotId, bidderName, reason, adId, fid, adRequestPersonalizedEnum);
    }

    public void OnResume(){
        GSLogger.d("--- OnResume");
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnResume(services.GetConnectionState());

    }

    public void OnSettingsUpdated() {
        // Broadcasts without logging, unlike the other callbacks.
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnSettingsUpdated();
    }

    public void OnSlotOnScreen(String gameSlot, String slotId, String bidderName, boolean canShow, boolean qualifies, boolean gotError){
        GSLogger.d("--- OnSlotOnScreen: " + gameSlot + " / " + slotId + " / " + bidderName + " / " + canShow + " / " + qualifies);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnSlotOnScreen(userId, services.GetConnectionState(), gameSlot, slotId, bidderName, canShow, qualifies, gotError);
    }

    public void OnVideoFinished(String gameSlot, String slotId, String bidderName, boolean success, boolean clicked, String adId, String fid, String bidderToken, String lastNetwork){
        GSLogger.d("--- OnVideoFinished: " + slotId + " / " + bidderName + " / " + success + " / " + clicked + " / " + adId + " / " + fid + " / " + bidderToken + " / " + lastNetwork);

        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnVideoFinished(userId, services.GetConnectionState(), gameSlot, slotId, bidderName, success, clicked, adId, fid, bidderToken, lastNetwork);
    }

    public void OnVideoStarted(String gameSlot, String slotId, String bidderName, String adId, String fid, String placement){
        GSLogger.d("--- OnVideoStarted: " + slotId + " / " + bidderName + " / " + adId + " / " + fid + " / " + placement);
        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnVideoStarted(userId, services.GetConnectionState(), gameSlot, slotId, bidderName, adId, fid, placement);

    }

    /**
     * Called from sendPurchase only when CheckIfFirst("purchase") returns true.
     */
    protected void logAfFirstBuy() {
        services.RecordInnerEvent(new AdsEvent("af_firstbuy"));
    }

    protected void logAppLaunch() {
        services.RecordInnerEvent(new AdsEvent("App_launch"));
    }

    /**
     * Called from EventFinishLoading the first time the "endloading" key is seen.
     */
    protected void logFirstLoadingFinish() {
        services.RecordInnerEvent(new AdsEvent("First_loading_finish"));
    }

    protected void logFirstLoadingStart() {
        services.RecordInnerEvent(new AdsEvent("First_loading_start"));
    }

    protected void logInstall() {
        services.RecordInnerEvent(new AdsEvent("Install"));
    }

    /**
     * With the prefix check on, an event with an empty prefix raises an AlertError but is still
     * dispatched to every sender.
     */
    public void SendEvent(AdsEvent event) {
        // send with prefix check
        dispatchEvent(event, true);
    }

    // legacy use, without prefix check
    public void SendEventLegacy(AdsEvent event) {
        // Same dispatch as SendEvent, but an empty prefix raises no alert.
        dispatchEvent(event, false);
    }

    private void dispatchEvent(AdsEvent event, boolean checkPrefix) {
        List<StatsSender> senders = GetSenders();
        dispatchEventTo(event, checkPrefix, senders);
    }

    // unfiltered send to the listed senders only
    public void SendEventTo(AdsEvent event, String[] senderIds) {
        // Sends only to senders whose GetID is listed in senderIds, and calls SendEvent rather
        // than SendEventFiltered, so each sender's filter is bypassed.
        GSLogger.d("--- Sending unfiltered event: " + event.mEventName + " to " + Arrays.toString(senderIds));

        List<StatsSender> senders = GetSenders();
        for (StatsSender sender : senders) {
            if (Contains(senderIds, sender.GetID()))
                sender.SendEvent(userId, event);
        }
    }

    // filtered send
    public void SendQueued(AdsEvent event) {
        // Sends the event to every normal sender and skips any sender that is also in the early
        // list, judged by reference equality. Those senders are treated as having already received
        // the event.
        GSLogger.d("--- Sending queued event: " + event.mEventName);

        // check if sender wasn't early - so already sent
        boolean dontSend = false;
        List<StatsSender> senders = GetSenders();
        List<StatsSender> earlySenders = GetSendersEarly();
        for (StatsSender sender : senders) {
            // Reset for each sender so that one early match does not suppress the senders after
            // it.
            dontSend = false;
            for (StatsSender earlySender : earlySenders) {
                if (sender == earlySender) {
                    GSLogger.d("Consider event '" + event.mEventName + "' already send for early sender: " + earlySender.senderId);
                    dontSend = true;
                    break;
                }
            }

            if (!dontSend)
                sender.SendEventFiltered(userId, event);
        }
    }

    /**
     * The user ID given to senders comes from services.GetUser() rather than the userId field of
     * this class.
     */
    public void SetAFID(String appsflyer_id) {
        GSLogger.d("Stats.SetAFID: " + appsflyer_id);

        List<StatsSender> senders = GetSenders();
        for (StatsSender sender : senders) {
            sender.OnAFIDSet(services.GetUser().GetUserID(), appsflyer_id);
        }
    }

    /**
     * userId is stored before the broadcast, so events dispatched after this call carry the new
     * ID.
     */
    public void SetUserID(String uid) {
        // store info
        userId = uid;

        GSLogger.d("Stats.SetUserID: " + uid);

        List<StatsSender> senders = GetSenders();
        for (StatsSender sender : senders)
            sender.OnUserIDSet(userId, services.GetUser().GetAFID());
    }

    // consent module integration, looked up by reflection
    public boolean ShouldSendEventSplashShown() {
        // Looks up a static ShouldShowBanner method by reflection, so this class does not depend
        // on the consent module at compile time. Any failure, such as a missing class or method,
        // an exception inside it or a null result, is caught and gives false.
        boolean res = false;
        try
        {
            final Class<?> c = Class.forName("com.jalnolix.gsconsent.GSConsent");
            // invoke receives null as its target because the method is static; the result is
            // unboxed to boolean.
            res = (boolean)c.getMethod("ShouldShowBanner").invoke(null);
        }
        catch (Exception e)
        {
            GSLogger.w("ShouldSendEventSplashShown: exception: " + e.toString() + " (" + e.getMessage() + ")");
            res = false;
        }
        return res;
    }

    /**
     * Drives the loading, tutorial, level-up and purchase events through the real recording paths,
     * so the results reach the registered senders. It then records three custom events that carry
     * network, advertising ID and device ID information.
     */
    public void TestAllBasicGameEvents() {
        GSLogger.d("-------------------------------------------");
        GSLogger.d("TestAllBasicGameEvents: started");

        EventStartLoading();
        EventFinishLoading();

        EventTutorialStart();

        EventTutorialStep("step1");
        EventTutorialStep("step2");
        EventTutorialStep("test_step");
        EventTutorialStep("step3");
        EventTutorialStep("step4");

        EventTutorialFinish();

        EventLevelUp(10);


        // parsed values, e.g. for debug
        String productId = "com.jalnolix.crtd.herotoken1";
        String price = "4.99";
        String currency = "USD";
        String name = productId;
        int quantity = 1;
        boolean alreadyValidated = true;

        String originalPurchaseJsonInfo = "{\"orderId\":\"GPA.3321-3016-4194-01555\",\"packageName\":\"com.gameservices.crtd\",\"productId\":\"com.gameservices.crtd.herotoken1\",\"purchaseTime\":1527778543608,\"purchaseState\":0,\"developerPayload\":\"OFFER_REQUEST_5_298_1_499{\\\"gold\\\":530,\\\"nectar\\\":590,\\\"ore\\\":0,\\\"crystals\\\":170,\\\"xp\\\":0,\\\"level\\\":1,\\\"p_level\\\":8}\",\"purchaseToken\":\"aojdgobmpohkhocajlofdpon.AO-J1OxNLA02Iwuw8JQnDbn8ByiPw9uyI5G4Nke4l8yOQyQolfH8qOkOPMm-fACbpT-76bzOjcwXipJr2RnODui3eL6KKl16fdsqWR4OLTHqE9tSKPHRYUYQHU6qnutV_CoWEl5PIwp287sVCL27uAuYYDUeFxbAbA\"}";
        String signature = "cGhBPNmejQ6VegYNmA4jPxvYDDIh+YxtaAevh44gDlYMQX0kXFfzbiUVNd9ltUxLFWLYNcO7NCIgzIkIeLtQsSznvIw2G0z0XAPwve1gD6QVzQbcvnZcxkMfw4lhE/kvw2vi6mo7WtXpI0idSCQtoXTFUvVgbQTU5uki9DeVBStsX06pgRzJGt5aLw77iNyzz1sA3+1YkOqFnajdM9MNmlnTqPl7bQv97K3Kc1pRdZ5YCOT5/P1xmwB+FDhgwBum/xeV0TEwnikVU2pqHYjYnqFw7QCOfg95MqNFvzdFPZMFE31o868W+mR6+4p28vWs3+ivV2BkAOvy3oBS+681Eg==";

        // Uses the deprecated nine-argument overload with sandbox set to true, so the fixed JSON
        // and signature are passed through without being parsed.
        EventPurchase(originalPurchaseJsonInfo, signature, price, currency, productId, quantity, alreadyValidated, name, true);

        // checking user ID dependent events
        AdsEvent test_evt = new AdsEvent("test_event_with_ip_attribute");
        services.RecordCustomEvent(test_evt.AddNetworkInfo());

        test_evt = new AdsEvent("test_event_with_advertising_id");
        services.RecordCustomEvent(test_evt.AddAdvertisingIDInfo());

        test_evt = new AdsEvent("test_event_with_device_id");
        services.RecordCustomEvent(test_evt.AddDeviceIDInfo());

        GSLogger.d("TestAllBasicGameEvents: finished");
        GSLogger.d("-------------------------------------------");
    }

    /**
     * Adds the sender to both lists under the senders lock, then replays every event GSServices
     * has delayed, sending each only to this new sender. The replay runs outside the lock and uses
     * the prefix check, so a delayed event with no prefix raises an AlertError. This method does
     * not clear the delayed list.
     */
    public Stats WithEarlySender(StatsSender sender) {
        synchronized (senders) {
            GSLogger.d("Stats: WithEarlySender (events won't be delayed until settings): " + sender.senderId);
            senders.add(sender);
            earlySenders.add(sender);
        }

        // if there were delayed events - send them
        List<AdsEvent> delayedEvents = services.GetDelayedEvents();
        if (!delayedEvents.isEmpty())
        {
            GSLogger.d("Stats: WithEarlySender: sending " + delayedEvents.size() + " delayed events to early sender: " + sender.GetID());
            List<StatsSender> tmp = new LinkedList<>();
            tmp.add(sender);
            for (AdsEvent evt : delayedEvents)
                dispatchEventTo(evt, true, tmp);
        }

        return this;
    }

    /**
     * No duplicate check is made here; the Activate methods perform the ID check before calling
     * this.
     */
    public Stats WithSender(StatsSender sender) {
        synchronized (senders) {
            GSLogger.d("Stats: WithSender: " + sender.senderId);
            senders.add(sender);
        }
        return this;
    }

    /**
     * Shared by SendEvent, SendEventLegacy and the early-sender replay. The prefix alert only
     * reports the problem; every target sender still receives the event through its filtered send.
     */
    private void dispatchEventTo(AdsEvent event, boolean checkPrefix, List<StatsSender> targetSenders) {
        GSLogger.d("--- Sending custom event " + (checkPrefix ? "" : "(legacy, no prefix check)") + ": " + event.mEventName + ", senders amount: " + (targetSenders != null ? targetSenders.size() : "null"));

        if (checkPrefix && event.mPrefix.isEmpty())
            services.AlertError("Stats.SendEvent() is called directly without event's prefix", "stats_send_event_prefix");

        for (StatsSender sender : targetSenders) {
            sender.SendEventFiltered(userId, event);
        }
    }

    // internal purchase send shared by the EventPurchase() methods
    private void sendPurchase(String originalJson, String signature, String priceString, String currency, String sku, int amount, boolean validated, String name, boolean sandbox) {
        // Notifies the senders first with the raw price string, then records a Purchase inner
        // event with the parsed price. It then updates the first-purchase, IAP, big-IAP and
        // payment-time state in GSServices.
        GSLogger.d("--- Sending purchase event");

        List<StatsSender> senders = GetSenders();
        for (StatsSender s : senders)
            s.OnPurchase(userId, originalJson, signature, priceString, currency, sku, amount, validated, sandbox);


        // send purchase
        double price = 0.0f;
        try
        {
            // If the string cannot be parsed, the error is logged and the price stays 0, so the
            // event is recorded with price 0 and cannot reach the big-IAP threshold.
            price = Double.parseDouble(priceString);
        }
        catch (Exception e)
        {
            GSLogger.e("EventPurchaseValidated: Failed to get parse price string ('" + priceString + "'): " + e.getMessage());
        }

        AdsEvent evt = new AdsEvent("Purchase");
        services.RecordInnerEvent(evt.With("price", price).With("currency", currency).With("sku", sku).With("amount", amount).With("validated", validated).With("name", name).With("sandbox", sandbox));

        // first purchase ever
        if (CheckIfFirst("purchase"))
            logAfFirstBuy();

        services.WithIap(true);

        // The threshold comes from the "min_price_for_big_iap" setting and defaults to 50. The
        // comparison is strict and the currency must be exactly "USD". Example: "59.99" in USD
        // gives 59.99 > 50 and flags a big IAP; "50" in USD or "80" in EUR does not.
        int bigIapDollarThreshold = services.GetSettings().GetSettingInt("min_price_for_big_iap", 50);
        if ((price > bigIapDollarThreshold) && currency.equals("USD") )
            services.WithBigIap(true);

        // Each purchase resets the days-since-payment counter to 0 and refreshes the last payment
        // timestamp.
        services.WithDaysSincePayment(0);
        services.UpdateLastPayTimestamp();
    }
}
