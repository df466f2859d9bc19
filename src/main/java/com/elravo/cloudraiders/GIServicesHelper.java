/*
 * Sets up and wraps one shared set of third-party service objects (core services, gameplay,
 * attribution, traffic, notifications and treat offers) held in static fields, and forwards app
 * events to them. EarlyInitIfNeeded must run first: it creates mServices and the sub-services, and
 * hooks their callbacks into SDLMain and SDLActivity. Init(userId) runs later; it sets the flag
 * that IsReady checks, and user, purchase, treat and A/B calls return early or give their defaults
 * until then. Install conversion data that arrives before mServices exists is held in
 * mConversionData and replayed during early init. Lifecycle calls catch their own exceptions and
 * log them.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsattribution.GSAttribution;
import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsmagic.GSMagic;
import com.jalnolix.gsmagic.GSMagicListener;
import com.jalnolix.gsnotifications.GSNotifications;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.GSServicesListener;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gstraf.GSTraf;

import java.util.Map;

import org.json.JSONObject;

class GIServicesHelper
{
    static String TAG = "GIAds";
    static GSServices mServices;
    static GSGameplay mGameplay;
    public static GSNotifications mNotifications;
    private static GSMagic mMagic;
    /**
     * Last campaign name reported by OnCampaignLoaded; null until then, returned as is by
     * GetAdCampaign.
     */
    private static String mCamapaign;
    private static GSAttribution mAttribution;
    private static GSTraf mTraf;
    public static boolean mGIServicesDebugLogging = false;

    /**
     * Conversion data received while mServices was still null; EarlyInitIfNeeded replays it once
     * and then clears it.
     */
    protected static Map<String, String> mConversionData;

    static void EarlyInitIfNeeded() throws Exception
    {
        IntLog.d(TAG, "GIServices EarlyInitIfNeeded");

        // A non-null mServices means early init has already run, so a second call only logs and
        // returns rather than building another service graph.
        if(mServices != null)
        {
            SDLMain.crashlyticsLogInfo("trying to init inited giads, skiping");
            IntLog.w(TAG, "GIServices is already inited. Skipping");
            return;
        }

        // Logging, API version and stream settings are static and are all set before the services
        // object is constructed below.
        if( mGIServicesDebugLogging )
            GSServices.SetLogging(true);

        GSServices.SetApiVersion("v8");
        /* Kinesis */
        AdsSettings.AWS_SENDER_KINESIS = 1;
        AdsSettings.AWS_SENDER_KINESIS_DATA_STREAM = "data-stream-giads-stt";

        String mRef_GIAds_ProjectId = ConstsGIAds.mRef_GIAds_ProjectId;

        // On a TV device the project id from the constants is replaced by a TV-specific id.
        if(SDLActivity.mSingleton.isAndroidTV())
            mRef_GIAds_ProjectId = "stt_atv";

        mServices = new GSServices(SDLActivity.mSingleton.getApplication(), mRef_GIAds_ProjectId);
        mServices.GetABTestManager().SetABTestEnabled(true);
        // Init returns the instance that is kept, so later code uses whatever it returns rather
        // than the object built above.
        mServices = mServices.Init(SDLActivity.mSingleton);

        mServices.InitD2D(ConstsDev2dev.mRef_Dev2DevKey, ConstsDev2dev.mRef_Dev2DevSecret);
        GIAdsHelper.EarlyInit();

        mGameplay = (GSGameplay) mServices.InitGameplay(SDLActivity.mSingleton);
        // The launch intent goes to gameplay inside its own try, so a failure here is logged and
        // the rest of early init still runs.
        try
        {
            mGameplay.OnNewIntent(SDLActivity.mSingleton.getIntent());
        }
        catch (Exception e)
        {
            IntLog.e(TAG, "GIGameplay: exception on passing intent: " + e.getMessage());
        }

        GSSettings.PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqCEoQ0vURHLoOEBqEMVQth91QngHHpWDPMv7nZrVTiA8DmRNsIRbTHuQunzoLJPG+AjOjkipk8JbfVcNvXaSvxDWMVccC9RIHXTPIRC530vnhcTL+IU7yuHt2XUpWaY5rdA6VXIStu7z3w//uxgeUNx+fowf9hTJzv0g7Ut/dwBNnICa5k/yS/YwHf7OxenkqFmMN9qj/tMGp705e7uf0gFtSl/0dcmWPzdq+1MxFlRe+5T3qkGzP1wTm7asBCXpEG/GvKloIE7ev0QhsCT7EVGbSsAtznuDn8qrJScYq1XVFZKfR0eqYBb9+DuT6c7+ZhIL3ATdIJNKEd8v+aS3IwIDAQAB";

        mTraf = (GSTraf) mServices.InitTraf(ConstsAppsflyer.mRef_AppsFlyer, SDLActivity.mSingleton.getGUID());

        mServices.SetListener(new GSServicesListener()
        {
            @Override
            public void OnCampaignLoaded(String campaignName) {
                IntLog.d(TAG, "OnCampaignLoaded: " + campaignName);
                // Stored for GetAdCampaign and also pushed to the native side right away.
                mCamapaign = campaignName;

                SDLMain.mcCampaignEvent(mCamapaign);
            }

            @Override
            public void OnInstallConversionDataLoaded(Map<String, String> conversionData) {
                IntLog.d(TAG, "OnInstallConversionDataLoaded: " + conversionData.toString());
            }

            @Override
            public void OnInstallConversionDataFailed(String error) {
                IntLog.d(TAG, "OnInstallConversionDataFailed: " + error);
            }

            @Override
            public void OnAppOpenAttribution(Map<String, String> attributionData) {
                IntLog.d(TAG, "OnAppOpenAttribution: " + attributionData.toString());
            }
        });

        // GetStats returns null if mServices has none, in which case the sender is not activated.
        final Stats stats = GetStats();
        if(stats != null)
        {
            stats.ActivateAWSSender(SDLActivity.mSingleton.getApplicationContext(),
                    ConstsGIAds.mRef_GIAds_AwsSenderId, ConstsGIAds.mRef_GIAds_AwsSenderUri, true);
        }

        // Replays data buffered before mServices existed, e.g. conversion data delivered before
        // early init is handed to WithConversion here, then the buffer is cleared so it is not
        // sent twice.
        if(mConversionData != null)
        {
            OnInstallConversionDataLoaded(mConversionData);
            mConversionData = null;
        }

        GIAdsHelper.RegisterPool(AdsSettings.ADS_DEFAULT_INTERSTITIAL);

        // Built-in Crashlytics support
        TwitFabric.CrashlyticsSetKeyString("giads_sdk", mServices.GetSDKVersion());

        // notifications intialization
        mNotifications = (GSNotifications)mServices.InitNotifications(
                SDLActivity.mSingleton, "com.elravo");
        // Notifications may not be available, so both the listener and the intent forwarding are
        // skipped when init returns null.
        if(mNotifications != null)
        {
            mNotifications.SetNotificationListener(thePayload ->
            {
                IntLog.d(TAG, "OnNotificationOpened: thePayload: " +
                        ((thePayload != null) ? thePayload.toString() : "null"));
                // A null payload is logged and then ignored; otherwise its intent and reward
                // entries are passed on, either of which may be null.
                if(thePayload == null)
                    return;

                SDLActivity.mSingleton.OnNotificationOpened(
                        thePayload.get("intent"),
                        thePayload.get("reward"));
            });
            // Done after the listener is set, so a callback raised while handling the launch
            // intent has a receiver.
            mNotifications.OnNewIntent(SDLActivity.mSingleton.getIntent());
        }

        mMagic = (GSMagic) mServices.InitGSMagic(SDLActivity.mSingleton);
        if(mMagic != null)
        {
            GSMagicListener gsMListener = new GSMagicListener() {
                @Override
                public void OnTreatReceived(String treatName, JSONObject theTreatData) {
                    IntLog.d(TAG, "OnTreatReceived: " + treatName + ", " + theTreatData.toString());
                    // Treat results reach the native side only once SDLMain reports it is
                    // initialized; earlier ones are only logged and are dropped.
                    if(SDLMain.mainInit)
                    {
                        String gname = treatName;
                        String gdesc = theTreatData.toString();
                        String actid = "";
                        SDLMain.mcGiMagicEvent("OnTreatReceived", gname, gdesc, actid);
                    }
                }

                @Override
                public void OnTreatFailed(String treatName, String error) {
                    IntLog.d(TAG, "OnTreatFailed: " + treatName + ", " + error);
                    if(SDLMain.mainInit)
                    {
                        String gname = treatName;
                        String gdesc = error;
                        String actid = "";
                        SDLMain.mcGiMagicEvent("OnTreatFailed", gname, gdesc, actid);
                    }
                }
            };
            mMagic.SetListener(gsMListener);
        }

        // Called last, after every sub-service and listener has been set up.
        mServices.OnCreate();
    }

    public static void OnNewIntent(Intent intent)
    {
        try
        {
            // Null checks let this run before early init; each target has its own try, so a
            // failure in gameplay does not stop the notifications forward.
            if(mGameplay != null)
                mGameplay.OnNewIntent(intent);
        }
        catch (Exception e)
        {
            IntLog.e(TAG, "Can't send intent to giads (GIGameplay): " + e.getMessage());
            e.printStackTrace();
        }

        try
        {
            if(mNotifications != null)
                mNotifications.OnNewIntent(intent);
        }
        catch (Exception e)
        {
            IntLog.e(TAG, "Can't send intent to giads (GINotifications): " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void OnIncomingPayment(String payKey, String goodMeta, String currencyType, String payMetadata)
    {
        // Before early init there is no gameplay object, and the payment is dropped without a log.
        if(mGameplay != null)
            mGameplay.GetPaymentManager().Payment(payKey, goodMeta, currencyType, payMetadata);
    }

    public static String GetAdCampaign(){
        return mCamapaign;
    }

    public static GSServices GetServices(){ return mServices; }
    public static Stats GetStats(){
        if(mServices != null)
            return mServices.GetStats();
        return null;
    }

    public static void OnInstallConversionDataLoaded(Map<String, String> conversionData)
    {
        IntLog.d(TAG, "----------- OnInstallConversionDataLoaded - sending to services");

        // Buffers when services are not yet created; only the latest map is kept, because a second
        // early call overwrites the first.
        if(mServices != null)
            mServices.WithConversion(conversionData);
        else
            mConversionData = conversionData;
    }

    static private boolean mIsInited = false;

    static void Init(String userId)
    {
        // The flag is set before anything else, so IsReady passes from here on even if a step
        // below throws.
        mIsInited = true;
        IntLog.d(TAG, "Init with user " + userId);
        IntLog.d(TAG, "Init " + userId);

        // Uses mServices as it stands; if early init has not run, null is passed in.
        mAttribution = new GSAttribution(mServices, ConstsGIAds.mRef_GIAds_AttributionSoomla, SDLActivity.mSingleton, userId);

        // Steps run in order: params are re-read, then the user is set, then the ads helper is
        // initialized. An exception skips the remaining steps and is logged.
        try
        {
            GIAdsHelper.RegetParams();
            mServices.WithUser(userId);
            GIAdsHelper.Init(false);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Failed to 'Init' with: " + e.toString());
        }
    }


    static boolean IsInitialized()
    {
        return mIsInited;
    }

    /**
     * Checks only that Init was called, not that mServices is non-null; outerMethod is used just
     * in the log line.
     */
    static boolean IsReady(String outerMethod)
    {
        if(!IsInitialized())
        {
            IntLog.d(TAG, "Failed to '" + outerMethod + "' with: no instance");
            return false;
        }

        return true;
    }

    /**
     * Not gated by IsReady: attribution is updated only if Init created it, and a failing
     * WithUser, including one on a null mServices, is caught and logged.
     */
    static void ChangeUser(String userId)
    {
        if(mAttribution != null)
            mAttribution.WithUserID(userId);
        try
        {
            mServices.WithUser(userId);
        }catch (Exception e)
        {
            IntLog.e(TAG, "Failed to 'ChangeUser' with: " + e.toString());
        }
    }

    static void SetUserIap(boolean isIap)
    {
        if(!IsReady("SetUserIap"))
            return;

        try
        {
            mServices.WithIap(isIap);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Failed to 'SetUserIap' with: " + e.toString());
        }
    }


    static boolean RequestMagicTreat(String treatName)
    {
        if(!IsReady("RequestMagicTreat"))
            return false;

        try
        {
            if(mMagic != null)
                return mMagic.RequestTreat(treatName);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Failed to 'RequestMagicTreat' with: " + e.toString());
        }

        return false;
    }

    static boolean UseMagicTreat(String treatName)
    {
        if(!IsReady("UseMagicTreat"))
            return false;

        try
        {
            if(mMagic != null)
                return mMagic.UseTreat(treatName);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Failed to 'UseMagicTreat' with: " + e.toString());
        }

        return false;
    }

    /**
     * Each A/B getter returns the caller's default until Init has been called, and after that
     * defers to the A/B manager.
     */
    static String GetABTestSettingString(String aKey, String theDefault) {
        if(!IsReady("GetABTestSettingString"))
            return theDefault;
        return mServices.GetABTestManager().GetABTestSettingString(aKey, theDefault);
    };

    static double GetABTestSettingDouble(String aKey, double theDefault) {
        if(!IsReady("GetABTestSettingDouble"))
            return theDefault;
        return mServices.GetABTestManager().GetABTestSettingDouble(aKey, theDefault);
    };

    static int GetABTestSettingInt(String aKey, int theDefault) {
        if(!IsReady("GetABTestSettingInt"))
            return theDefault;
        return mServices.GetABTestManager().GetABTestSettingInt(aKey, theDefault);
    };

    static boolean GetABTestEnabled() {
        if(!IsReady("GetABTestEnabled"))
            return false;
        return mServices.GetABTestManager().GetABTestEnabled();
    };

    static String GetABTestParams() {
        if(!IsReady("GetABTestEnabled"))
            return "";
        return mServices.GetABTestManager().GetABTestParams();
    };

    /**
     * Returns an empty string both before Init and when the manager has no settings JSON.
     */
    static String GetABTestJSON() {
        if(!IsReady("GetABTestEnabled"))
            return "";

        JSONObject theJSON = mServices.GetABTestManager().GetABTestSettingsJSON();
        if(theJSON == null)
            return "";

        return theJSON.toString();
    };

    /**
     * A null mServices, for example before early init, surfaces here as an exception that is
     * logged rather than thrown.
     */
    static void OnPause(Activity activity)
    {
        try
        {
            mServices.OnPause(activity);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Passing onPause to services: " + e.getMessage());
        }
    }

    static void OnResume(Activity activity)
    {
        try
        {
            mServices.OnResume(activity);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Passing onResume to services: " + e.getMessage());
        }
    }

    static void OnDestroy()
    {
        try
        {
            mServices.OnDestroy();
        } catch(Exception e)
        {
            IntLog.e(TAG, "Passing onDestroy to services: " + e.getMessage());
        }
    }

    static void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            mServices.OnActivityResult(requestCode, resultCode, data);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Passing onActivityResult to services: " + e.getMessage());
        }
    }

    static void SetLogging(boolean enabled)
    {
        try
        {
            GSServices.SetLogging(enabled);
        } catch(Exception e)
        {
            IntLog.e(TAG, "Failed to 'SetLogging' with: " + e.toString());
        }
    }

    /**
     * Falls back to false if the library call throws.
     */
    static boolean GetLogging()
    {
        boolean theEnabled = false;
        try
        {
            theEnabled = GSServices.GetLogging();
        } catch(Exception e)
        {
            IntLog.e(TAG, "Failed to 'GetLogging' with: " + e.toString());
        }

        return theEnabled;
    }

    /**
     * Only acts when the traffic service exists; for the two pay providers named here the purchase
     * check is switched off, using an exact, case-sensitive name match.
     */
    static void OnPayCreated()
    {
        if(mTraf != null)
        {
            final GSPay mPay = GetServices().GetPay();
            if(mPay.GetName().equals("Samsung") || mPay.GetName().equals("Amazon")) {
                mTraf.SetAppsFlyerPurchaseValidation(false);
            }
        }

    }

    static boolean IsInterstitialSupported()
    {
        return true;
    }

}
