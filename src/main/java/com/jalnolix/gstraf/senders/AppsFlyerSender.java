/*
 * Bridges the shared stats pipeline to the AppsFlyer SDK. The constructor passes this
 * application's AppsFlyer ID to the services, then initialises and starts the SDK with a
 * conversion listener that forwards attribution results back to the services. After that, the
 * stats service drives it through the StatsSender callbacks; only purchases, generic events and ID
 * changes do anything. Each purchase either goes through AppsFlyer receipt validation or is logged
 * as a plain af_purchase event, depending on the GSTraf flag and on whether an alternative billing
 * provider is active. Validate offers the same check to billing code with a result callback.
 */
package com.jalnolix.gstraf.senders;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.jalnolix.gsservices.billing.GSPaymentFailReason;
import com.jalnolix.gsservices.billing.GSPurchaseValidator;
import com.jalnolix.gsservices.billing.GSPayPurchaseValidatorListener;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.AdsRequestPersonalizedEnum;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.stats.StatsSender;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gstraf.GSTraf;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerSender extends StatsSender implements GSPurchaseValidator
{
    /**
     * Application context, kept for every SDK call made after construction.
     */
    private Context context;
    private GSTraf traf;

    public AppsFlyerSender( GSTraf traf, String appsFLyerID, String CustomerUserID )
    {
        super(Stats.SENDER_AF);

        this.traf = traf;

        Application application = traf.GetServices().GetApplication();
        context = application.getApplicationContext();

        // The AppsFlyer ID is read from the library for this application and handed to the
        // services before the SDK is initialised.
        this.traf.GetServices().WithAFID(AppsFlyerLib.getInstance().getAppsFlyerUID(application));
        CreateFilter(this.traf.GetServices(), "af_filter");

        // An empty or null ID only raises an alert; initialisation still goes ahead with it.
        checkAppsFlyerId( appsFLyerID );

        if (GSSettings.mDebugLogging)
            AppsFlyerLib.getInstance().setDebugLog(true);

        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().init(appsFLyerID, new AppsFlyerConversionListener()
        {

            @Override
            public void onAppOpenAttribution(Map<String, String> dataJson)
            {
                GSLogger.d("----------------------------------------------------------------");
                GSLogger.d("AF conversion: onAppOpenAttribution");
                // Each attribution pair is logged, then the whole map is passed unchanged to the
                // services.
                for (Map.Entry<String, String> entry : dataJson.entrySet())
                {
                    GSLogger.d(entry.getKey() + " = " + entry.getValue());
                }
                GSLogger.d("----------------------------------------------------------------");

                AppsFlyerSender.this.traf.GetServices().OnAppOpenAttribution(dataJson);
            }

            @Override
            public void onAttributionFailure(String s)
            {
                GSLogger.d("AF conversion: onAttributionFailure");
            }

            @Override
            public void onConversionDataFail(String errorMsg)
            {
                GSLogger.d("AF conversion: onConversionDataFail: " + errorMsg);
                // The failure message goes to the services so they can record that no conversion
                // data will arrive.
                AppsFlyerSender.this.traf.GetServices().WithConversionFailed(errorMsg);
            }

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData)
            {
                GSLogger.d("----------------------------------------------------------------");
                GSLogger.d("AF conversion: onConversionDataSuccess");
                Map<String, String> data = new HashMap<>();
                for(Map.Entry<String, Object> entry : conversionData.entrySet())
                {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    GSLogger.d(key + " = " + value);
                    // Values arrive as arbitrary objects and each becomes its string form. For
                    // example, a Boolean true becomes "true" and a null value becomes "", so the
                    // services always receive a map of strings.
                    data.put(key, value != null?value.toString():"");
                }
                GSLogger.d("----------------------------------------------------------------");

                AppsFlyerSender.this.traf.GetServices().WithConversion(data);
            }
        }, context);

        // The customer user ID is applied after init and before start so that tracking begins with
        // it.
        setCustomerUserId2(CustomerUserID);

        AppsFlyerLib.getInstance().start(this.traf.GetServices().GetActivity(), appsFLyerID);
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(10);

        GSLogger.d("Traf inited and tracking started, SDK version: " + AppsFlyerLib.getInstance().getSdkVersion());
    }

    private void setCustomerUserId2(String CustomerUserID)
    {
        // Null or empty IDs make no library call.
        if( CustomerUserID == null || CustomerUserID.length() == 0 ) return;

        AppsFlyerLib.getInstance().setCustomerUserId(CustomerUserID);
        GSLogger.d("AF SetCustomerUserID: " + CustomerUserID);
    }
    @Override
    public void OnInit(String userId, String afid, int connectionState, String sdkVersion)
    {

    }
    @Override
    public void OnAFIDSet(String userId, String afid)
    {
        try
        {
            Application application = traf.GetServices().GetApplication();
            String AFIDinternal = AppsFlyerLib.getInstance().getAppsFlyerUID(application);
            if( !AFIDinternal.equals(afid) )
            {
                traf.GetServices().AlertError("GSAppsFlyer: AFID passed doesn't match AFID inside library: " + afid + " VS " + AFIDinternal, "af_check_afid_match_error_dialog");
            }
        }
        catch (Exception e)
        {
            GSLogger.e("GSAppsFlyer: OnAFIDSet can't be executed because of exception: " + e.getMessage());
        }
    }
    @Override
    public void OnUserIDSet(String userId, String afid)
    {
        setCustomerUserId2(afid);
    }

    /**
     * The ad, session and item callbacks from here on have empty bodies; this sender acts only on
     * ID changes, purchases and events.
     */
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
        String data = originalJson;
        String signature2 = signature;

        GSLogger.d("AF purchase - data: " + data);
        GSLogger.d("AF purchase - signature: " + signature2);
        GSLogger.d("AF purchase - price: " + price);
        GSLogger.d("AF purchase - currency: " + currency);
        GSLogger.d("AF purchase - SKU: " + sku);
        GSLogger.d("AF purchase - amount: " + amount);

        // Validation starts from the GSTraf flag; the checks below can only switch it off, never
        // on.
        boolean sendForValidation = traf.GetAppsFlyerPurchaseValidation();

        // With an alternative billing provider active, the receipt is not sent even if the flag is
        // on: an alert is raised and the plain event path is used instead.
        if( sendForValidation && isNonGooglePlayPlatform() )
        {
            traf.GetServices().AlertError("GSAppsFlyer: OnPurchase: trying to validate purchase for non Google Play platform", "giappsflyer_validation_non_gp");
            sendForValidation = false;
        }

        // A nonempty price must be digits with at most one dot. For example, "4.99" or ".5" pass,
        // while "4,99" or "$4.99" fail and force the plain event path. Null or empty prices skip
        // this check.
        if( price != null && !price.isEmpty() )
        {
            if (!price.matches("\\d*[.]?\\d*"))
            {
                traf.GetServices().AlertError("GSAppsFlyer: OnPurchase: trying to validate purchase for non Google Play platform", "giappsflyer_validation_non_gp");
                sendForValidation = false;
            }
        }

        if( sendForValidation )
        {
            // An empty key raises an alert, but validation is still attempted with it.
            boolean keyEmpty = GSSettings.PUBLIC_KEY != null && GSSettings.PUBLIC_KEY.isEmpty();

            GSLogger.d("AF purchase - will try to validate (GSSettings.PUBLIC_KEY " + (keyEmpty ? "is empty)" : "is not empty)"));

            if (keyEmpty)
            {
                traf.GetServices().AlertError("GSAppsFlyer: billing key is empty so purchase event won't be tracked! Please settle up GSSettings.PUBLIC_KEY!", "af_check_billing_key_error_dialog");
            }

            try
            {
                // The incoming JSON may wrap the store response. When it carries signature or
                // originalJSON fields, those replace the incoming signature and data; a parse
                // failure keeps the incoming values.
                JSONObject json = new JSONObject(originalJson);
                if (json.has("signature"))
                    signature2 = json.getString("signature");
                else
                    GSLogger.d("AF purchase - there's no signature field in full response, will use incoming one");

                if (json.has("originalJSON"))
                    data = json.getString("originalJSON");
                else
                    GSLogger.d("AF purchase - there's no original JSON field in full response, will use incoming one");
            } catch (Exception e)
            {
                GSLogger.w("AF purchase - original signature/data extraction failed, will use incoming ones: " + e.getMessage());
            }

            GSLogger.d("AF purchase - original signature will be used: " + signature2);
            GSLogger.d("AF purchase - original data will be used: " + data);

            // This listener only logs the outcome, so on this path no caller learns whether
            // validation succeeded.
            AppsFlyerLib.getInstance().registerValidatorListener(context, new AppsFlyerInAppPurchaseValidatorListener()
            {
                public void onValidateInApp()
                {
                    GSLogger.d("AF purchase - validated in-app");
                }

                public void onValidateInAppFailure(String error)
                {
                    GSLogger.w("AF purchase - error validating: " + error);
                }
            });

            // Price and currency go to the library as received, together with the possibly
            // unwrapped signature and data.
            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context, GSSettings.PUBLIC_KEY, signature2, data, price, currency, null);
        }else
        {
            GSLogger.d("AF purchase - sending af_purchase directly with no validation: (revenue: " + price + " " + currency + ")");

            // Without validation, the purchase becomes an af_purchase event sent through SendEvent
            // for the current user. It carries the incoming validated and sandbox flags, with
            // amount written as text.
            SendEvent(traf.GetServices().GetUser().GetUserID(), new AdsEvent("af_purchase")
                    .With("af_currency", currency)
                    .With("af_content_id", sku )
                    .With("af_revenue", price)
                    .With("af_quantity", String.valueOf(amount))
                    .With("af_validated", validated?"true":"false")
                    .With("sandbox", sandbox)
            );
        }
    }

    /**
     * SendEvent hands each event straight to the library, so this class holds nothing to flush.
     */
    @Override
    public void Flush()
    {
    }
    @Override
    public void SendEvent(final String userId, final AdsEvent event)
    {
        GSLogger.d("Sending event " + event.mEventName + " to Appsflyer");

        // Metrics go in first and attributes second, so an attribute with the same name as a
        // metric replaces it in the map.
        Map<String,Object> eventValue = new HashMap<>();

        for (AdsEvent.Metric metric : event.mMetrics)
            eventValue.put(metric.mName, metric.mValue);
        for (AdsEvent.Attribute attribute : event.mAttributes)
            eventValue.put(attribute.mName, attribute.mValue);

        AppsFlyerLib.getInstance().logEvent(context, event.mEventName, eventValue);

        // A Tutorial_finish event is logged twice: once under its own name and once as
        // af_tutorial_completion with the same values.
        if( event.mEventName.equals("Tutorial_finish") )
            AppsFlyerLib.getInstance().logEvent(context, "af_tutorial_completion", eventValue);
    }

    @Override
    public void Validate(String originalData, String signature, String price, String currency, final GSPayPurchaseValidatorListener listener)
    {
        GSLogger.d("AF purchase - validating");

        // With an alternative billing provider active, the listener is told the purchase validated
        // without contacting AppsFlyer, so the caller proceeds as on success.
        if( isNonGooglePlayPlatform() )
        {
            traf.GetServices().AlertError("GSAppsFlyer: Validate: trying to validate purchase for non Google Play platform", "giappsflyer_validation_non_gp");

            listener.OnPurchaseValidated();
        }else
        {
            // The listener is registered before the validation call so the result reaches the
            // caller. Success maps to OnPurchaseValidated and any failure maps to WRONG_RECEIPT,
            // whatever the error text.
            AppsFlyerLib.getInstance().registerValidatorListener(context, new AppsFlyerInAppPurchaseValidatorListener() {
                public void onValidateInApp() {
                    GSLogger.d("AF purchase - validated in-app");

                    listener.OnPurchaseValidated();
                }
                public void onValidateInAppFailure(String error) {
                    GSLogger.d("AF purchase - error validating: " + error);

                    listener.OnPurchaseFailedToValidate(GSPaymentFailReason.WRONG_RECEIPT);
                }
            });

            AppsFlyerLib.getInstance().validateAndLogInAppPurchase(context, GSSettings.PUBLIC_KEY, signature, originalData, price, currency, null);
        }
    }

    private void checkAppsFlyerId(String appsFLyerID)
    {
        if( appsFLyerID == null || appsFLyerID.isEmpty() )
        {
            traf.GetServices().AlertError("Trying to init AF with an empty ID", "af_check_id_error_dialog");
        }
    }
    /**
     * True when any of the four named payment providers is active in the services. Both purchase
     * paths here and GSTraf's validation setter consult it.
     */
    public boolean isNonGooglePlayPlatform()
    {
        return  (traf.GetServices().IsPayActive("Amazon") ||
                traf.GetServices().IsPayActive("Samsung") ||
                traf.GetServices().IsPayActive("Huawei") ||
                traf.GetServices().IsPayActive("Facebook")
                );
    }
}
