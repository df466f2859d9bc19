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
    private AppEventsLogger logger = null;

    public FacebookSender( GSTraf traf)
    {
        super(Stats.SENDER_FB);

        if(GSSettings.mDebugLogging)
        {
            FacebookSdk.setIsDebugEnabled(true);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        }

        CreateFilter(traf.GetServices(), "fb_filter");

        logger = AppEventsLogger.newLogger(traf.GetServices().GetApplication());
        String id = FacebookSdk.getApplicationId();

        if( id == null || id.isEmpty() )
        {
            traf.GetServices().AlertError("GSFacebook: ALARM, FacebookID is empty! Please, consider adding com.facebook.sdk.ApplicationId to your manifest" , "fb_check_id_error_dialog");
        }

        GSLogger.d("fb sender created, SDK version: " + FacebookSdk.getSdkVersion());
    }
    @Override
    public void OnInit(String networkType, String networkSubtype, int level, String userSubtype)
    {

    }
    @Override
    public void OnAFIDSet(String networkSubtype, String AFID)
    {

    }
    @Override
    public void OnUserIDSet(String networkSubtype, String UserID)
    {

    }
    @Override
    public void OnInitAds(int loadTime, String userSubtype)
    {

    }
    @Override
    public void OnSlotOnScreen(String network, int placement, String adunitID, String networkSubtype, String adsSubtype, boolean available, boolean failed, boolean settled)
    {

    }
    @Override
    public void OnRequestVideo(String network, int placement, String adunitID, String networkSubtype, AdsRequestPersonalizedEnum requestPersonalizedEnum)
    {

    }
    @Override
    public void OnBidderFailed(String auctionID, int currentCPM, String network, String adunitID, String networkSubtype)
    {

    }
    @Override
    public void OnAuctionCompleted(String auctionID, int currentCPM, String network, String adunitID, String networkSubtype, String biddersName, float biddersCPM )
    {

    }
    @Override
    public void OnAuctionTimedout(String auctionID, int currentCPM, String network, String adunitID, String networkSubtype)
    {

    }
    @Override
    public void OnAuctionStarted(String type, int level, String networkUnit, String additional, String userSubtype)
    {

    }
    @Override
    public void OnAuctionFailed(String auctionID, int currentCPM, String network, String adunitID, String networkSubtype)
    {

    }
    @Override
    public void OnRequestVideoCompleted(String network, int placement, String adunitID, String networkSubtype, String videoNetwork, String additional, AdsRequestPersonalizedEnum requestPersonalizedEnum)
    {

    }
    @Override
    public void OnRequestVideoFailed(String network, int placement, String adunitID, String networkSubtype, String videoNetwork, String errorCode, String description, AdsRequestPersonalizedEnum requestPersonalizedEnum)
    {

    }
    @Override
    public void OnImpressionConfirm(String auctionID, int earnedCPM, String adTitle, String kind, String networkSubtype, String adNetwork, int currentCPM)
    {

    }
    @Override
    public void OnVideoFinished(String network, int placement, String adunitID, String networkSubtype, String videoType, boolean needAtention, boolean finished, String additional, String videoNetwork, String CPM, String kind )
    {

    }
    @Override
    public void OnVideoStarted(String network, int placement, String adNetwork, String adunitID, String videoType, String additional, String necessity, String kind)
    {

    }
    @Override
    public void OnInsentiveShown(String network, int placement, String adunitID, String userSubtype)
    {

    }
    @Override
    public void OnPrerollPlayed(String network, int placement, String videoNetwork)
    {

    }
    @Override
    public void OnLogGIResult(int originalCoins, int original, int newCoins, int energy, int chestCount, int chestCountSeries, int day)
    {

    }
    @Override
    public void OnResume(int level)
    {

    }
    @Override
    public void OnPause(int level)
    {

    }
    @Override
    public void OnItemUsed(String tab, int level, String upgradeName)
    {

    }

    @Override
    public void OnPurchase(String store, String originalData, String signature, String price, String currency, String sku, int amount, boolean isValidated, boolean isTest)
    {
        try
        {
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
            logger.flush();
        }catch(Exception e)
        {
            GSLogger.d("Failed to flush FB events: " + e.getMessage());
        }
    }
    @Override
    public void SendEvent(final String userID, final AdsEvent data)
    {
        GSLogger.d("Sending event " + data.mEventName + " to Facebook");

        try
        {
            Bundle parameters = new Bundle();

            for(AdsEvent.Attribute param : data.mAttributes)
            {
                parameters.putString(param.mName, param.mValue);
            }
            for(AdsEvent.Metric param : data.mMetrics)
            {
                parameters.putDouble(param.mName, param.mValue);
            }

            logger.logEvent(data.mEventName, parameters);
        }catch(Exception e)
        {
            GSLogger.d("Failed to log event to FB: " + e.getMessage());
        }
    }
    public boolean isFacebookInitialized()
    {
        return FacebookSdk.isInitialized();
    }
}
