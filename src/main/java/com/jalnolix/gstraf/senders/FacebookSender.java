/*
 * Forwards stats events and purchases to the Facebook app events logger. The constructor enables
 * SDK debug output when debug logging is set, registers the "fb_filter" filter, creates the logger
 * for the application and alerts when the SDK has no application ID. It may throw, which GSTraf
 * catches. After construction, the stats service calls SendEvent, OnPurchase and Flush, and every
 * other callback is ignored.
 */
package com.jalnolix.gstraf.senders;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.stats.StatsSender;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gstraf.GSTraf;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookSender extends StatsSender
{
    /**
     * Set in the constructor and used by each logging method. Exceptions from those methods are
     * caught and logged, never thrown to the caller.
     */
    private AppEventsLogger logger = null;

    public FacebookSender( GSTraf traf)
    {
        super(Stats.SENDER_FB);

        // Debug mode turns on both the SDK's general debug flag and its app-event logging output.
        if(GSSettings.mDebugLogging)
        {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        CreateFilter(traf.GetServices(), "fb_filter");

        logger = AppEventsLogger.newLogger(traf.GetServices().GetApplication());
        String id = FacebookSdk.getApplicationId();

        // A missing or empty ID only raises an alert; the sender is still built and registered.
        if( id == null || id.isEmpty() )
        {
            traf.GetServices().AlertError("GSFacebook: ALARM, FacebookID is empty! Please, consider adding com.facebook.sdk.ApplicationId to your manifest" , "fb_check_id_error_dialog");
        }

        GSLogger.d("fb sender created, SDK version: " + FacebookSdk.getSdkVersion());
    }
    /**
     * The ID, ad and session callbacks below have empty bodies; this sender reacts only to
     * purchases, events and flush.
     */
    @Override
    public void OnInit(String userId, String afid, int connectionState, String sdkVersion)
    {

    }
    @Override
    public void OnAFIDSet(String userId, String afid)
    {

    }
    @Override
    public void OnUserIDSet(String userId, String afid)
    {

    }
    @Override
    public void OnInitAds(int connectionState, String keysHash)
    {

    }
    @Override
    public void OnSlotOnScreen(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean canShow, boolean qualifies, boolean gotError)
    {

    }
    @Override
    public void OnRequestVideo(String userId, int connectionState, String slotId, String bidderName, AdsRequestPersonalizedEnum requestPersonalized)
    {

    }
    @Override
    public void OnBidderFailed(String userId, int connectionState, String slotId, String bidderName, String reason)
    {

    }
    @Override
    public void OnAuctionCompleted(String userId, int connectionState, String slotId, String adType, String bidders, String winnerName, float completeTime )
    {

    }
    @Override
    public void OnAuctionTimedout(String userId, int connectionState, String slotId, String adType, String missedBidders)
    {

    }
    @Override
    public void OnAuctionStarted(String userId, int connectionState, String slotId, String adType, String bidders)
    {

    }
    @Override
    public void OnAuctionFailed(String userId, int connectionState, String slotId, String adType, String bidders)
    {

    }
    @Override
    public void OnRequestVideoCompleted(String userId, int connectionState, String slotId, String bidderName, String adId, String fid, AdsRequestPersonalizedEnum requestPersonalized)
    {

    }
    @Override
    public void OnRequestVideoFailed(String userId, int connectionState, String slotId, String bidderName, String reason, String adId, String fid, AdsRequestPersonalizedEnum requestPersonalized)
    {

    }
    @Override
    public void OnImpressionConfirm(String userId, int connectionState, String impressionId, String customData0, String customData1, String customData2, int success)
    {

    }
    @Override
    public void OnVideoFinished(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean success, boolean clicked, String adId, String fid, String bidderToken, String lastNetwork )
    {

    }
    @Override
    public void OnVideoStarted(String userId, int connectionState, String gameSlot, String slotId, String bidderName, String adId, String fid, String placement)
    {

    }
    @Override
    public void OnInsentiveShown(String userId, int connectionState, String adId, String fid)
    {

    }
    @Override
    public void OnPrerollPlayed(String userId, int connectionState, String prerollFileName)
    {

    }
    @Override
    public void OnLogGIResult(int connectionState, int hasBid, int videoReady, int waitCount, int maxWait, int won, int statusOrdinal)
    {

    }
    @Override
    public void OnResume(int connectionState)
    {

    }
    @Override
    public void OnPause(int connectionState)
    {

    }
    @Override
    public void OnItemUsed(String userId, int connectionState, String gameSlot)
    {

    }

    @Override
    public void OnPurchase(String userId, String originalJson, String signature, String price, String currency, String sku, int amount, boolean validated, boolean sandbox)
    {
        try
        {
            // The price string is parsed as a double and the currency as an ISO 4217 code, such as
            // "4.99" with "USD". A null or non-numeric price, or an unknown currency code, throws,
            // and the purchase is dropped with only a debug log line.
            logger.logPurchase(BigDecimal.valueOf(Double.parseDouble(price)), Currency.getInstance(currency));
        }catch(Exception e)
        {
            GSLogger.d("Failed to log FB purchase event");
        }
    }

    @Override
    public void Flush()
    {
        try {
            // Asks the logger to send its queued events now; a failure is logged rather than
            // raised.
            logger.flush();
        }catch(Exception e)
        {
            GSLogger.d("Failed to flush FB events: " + e.getMessage());
        }
    }
    @Override
    public void SendEvent(final String userId, final AdsEvent event)
    {
        GSLogger.d("Sending event " + event.mEventName + " to Facebook");

        try
        {
            // Attributes are put as strings first and metrics as doubles second. A metric with the
            // same name therefore overwrites the attribute, which is the reverse of the AppsFlyer
            // sender's order.
            Bundle parameters = new Bundle();

            for(AdsEvent.Attribute param : event.mAttributes)
            {
                parameters.putString(param.mName, param.mValue);
            }
            for(AdsEvent.Metric param : event.mMetrics)
            {
                parameters.putDouble(param.mName, param.mValue);
            }

            logger.logEvent(event.mEventName, parameters);
        }catch(Exception e)
        {
            GSLogger.d("Failed to log event to FB: " + e.getMessage());
        }
    }
    public boolean isFacebookInitialized()
    {
        // Reports the SDK's global initialisation state, not anything held by this sender. GSTraf
        // alerts when it is false.
        return FacebookSdk.isInitialized();
    }
}
