package com.jalnolix.gsservices.stats;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONObject;

public abstract class StatsSender
{
    protected String senderId;
    protected StatsFilter filter;
    protected GSServices gsServices;
    private boolean debugMirrorEnabled = false;

    public StatsSender(String senderId)
    {
        this.senderId = senderId;
    }

    public abstract void SendEvent(String theEventName, AdsEvent theAdsEvent);
    public abstract void Flush();

    public abstract void OnInit(String theLoadedSettings, String theUsedSource, int theMS, String theSDKVersionName);
    public abstract void OnPause(int theMS);
    public abstract void OnResume(int theMS);

    public abstract void OnItemUsed(String theTransactionID, int theMS, String theStars);

    public abstract void OnInitAds(int theDuration, String theNetworks);
    public abstract void OnSlotOnScreen(String theSlotName, int theTimingMS, String theNetworkName, String theAdProvider, String theAdID, boolean isForShow, boolean isVideo, boolean isAndroidTV);
    public abstract void OnPrerollPlayed(String theSlotName, int theTimingMS, String thePlayerName);
    public abstract void OnImpressionConfirm(String theSlotName, int theTimingMS, String theNetworkName, String theAdProvider, String theAdID, String theCountryCode, int theFillrateTimeMS);
    public abstract void OnInsentiveShown(String theSlotName, int theTimingMS, String theNetworkName, String theAdID);

    public abstract void OnPurchase(String theSource, String theTransactionID, String theSKU, String thePrice, String theSignature, String theCurrency, int theMS, boolean isRestored, boolean isAsyncRestore);
    public abstract void OnBidderFailed(String theRequestID, int theErrorNum, String theDescription, String theBidderID, String theAdUnitID);
    public abstract void OnAuctionStarted(String theRequestID, int theBidderCount, String theSlotName, String theServerID, String theAdFormat);
    public abstract void OnAuctionCompleted(String theRequestID, int theDurationCilents, String theSlotName, String theNetworkName, String theServerID, String theAdID, float theBIDPrice);
    public abstract void OnAuctionFailed(String theRequestID, int theDurationCilents, String theSlotName, String theServerID, String theAdFormat);
    public abstract void OnAuctionTimedout(String theRequestID, int theTimeout, String theSlotName, String theServerID, String theAdFormat);
    public abstract void OnLogGIResult(int theTimingMS, int theRequestNumber, int theSucceedNumber, int theFailedNumber, int theLevel, int theZodcenter, int theCityID);

    public abstract void OnUserIDSet(String theID, String theSource);
    public abstract void OnAFIDSet(String theID, String theSource);

    public abstract void OnRequestVideoCompleted(String theSlotName, int theTimingMS, String theNetworkName, String theAdapterID, String theAdID, String theServerID, AdsRequestPersonalizedEnum theRequestPersonalized);
    public abstract void OnRequestVideo(String theSlotName, int theCount, String theAdapterID, String theServerID, AdsRequestPersonalizedEnum theRequestPersonalized);
    public abstract void OnRequestVideoFailed(String theSlotName, int theTimingMS, String theAdapterID, String theServerID, String theCode, String theMessage, String theAdID, AdsRequestPersonalizedEnum theRequestPersonalized);

    public abstract void OnVideoStarted(String theSlotName, int theTimingMS, String theNetworkName, String theAdapterID, String theAdID, String isSkippable, String isAutoplay, String theStartOffsetM);
    public abstract void OnVideoFinished(String theSlotName, int theTimingMS, String theNetworkName, String theAdapterID, String theAdID, boolean isSkippable, boolean isAutoplay, String theStartOffset, String finishType, String skipTimingMS, String skipButtonExposedMS);

    private void updateDebugMirrorFlag()
    {
        if(debugMirrorEnabled == true)
        {
            // debug mirror is already enabled through SetDebugMirrorFlag or a previous update, so no need to check again
            GSLogger.d("StatsSender: UpdateDebugMirrorFlag: flag is already enabled (whether through cheat client call or through settings/ADID update, so skip further checks and attempts to toggle it");
            return;
        }

        try
        {
            if (gsServices != null && gsServices.GetSettings() != null)
            {
                String senders = gsServices.GetSettings().GetSettingString("debug_mirror_senders", "");
                GSLogger.d("StatsSender: UpdateDebugMirrorFlag: debug_mirror_senders (current sender: " + senderId + ") : '" + senders + "'");
                if (senders.contains(senderId) == true)
                {
                    // first checkout user
                    String users = gsServices.GetSettings().GetSettingString("checklist_users", "");
                    String currentUser = gsServices.GetUser().GetUserID();
                    GSLogger.d("StatsSender: UpdateDebugMirrorFlag: checklist users (our user id - " + currentUser + "): '" + users + "'");
                    boolean lastEnabled = debugMirrorEnabled;
                    debugMirrorEnabled = (currentUser.isEmpty() == false) && (users.contains(currentUser) == true);

                    // no user on checklist, check the advertising ID
                    if (debugMirrorEnabled == false)
                    {
                        boolean getAdsIDSuccess = gsServices.GetAdvertisingIDProvider().GetResult();
                        GSLogger.d("StatsSender: UpdateDebugMirrorFlag: ADID request result: " + getAdsIDSuccess);
                        if (getAdsIDSuccess == true)
                        {
                            String adsID = gsServices.GetAdvertisingIDProvider().GetAdvertisingID();
                            String adsIDs = gsServices.GetSettings().GetSettingString("checklist_adids", "");
                            GSLogger.d("StatsSender: UpdateDebugMirrorFlag: ADIDs users (our ADID - " + adsID + "): '" + adsIDs + "'");
                            debugMirrorEnabled = adsIDs.contains(adsID);
                        }
                    }

                    GSLogger.d("StatsSender: UpdateDebugMirrorFlag: " + lastEnabled + " -> " + debugMirrorEnabled);
                }
            }
            else
            {
                GSLogger.d("StatsSender: UpdateDebugMirrorFlag: no service/settings, skip processing, flag would remain in OFF state");
            }
        }
        catch (Exception e)
        {
            GSLogger.w("StatsSender: UpdateDebugMirrorFlag: something gone wrong: " + e.getMessage());
        }
    }

    // loads the filter config from "gsgs/<name>.json", a server-side config with the same name takes precedence
    public void CreateFilter(GSServices theGSServices, String theLocalFilterCfgName)
    {
        this.gsServices = theGSServices;

        String clientSideCfgFileContent = theGSServices.LoadFile("gsgs/" + theLocalFilterCfgName + ".json");
        try
        {
            // parse local config first
            JSONObject theJSONConfig = new JSONObject(clientSideCfgFileContent);

            // use server-side config if one exists
            JSONObject theServerSpecifiedConfig = theGSServices.GetSettings().GetSettingJSON(theLocalFilterCfgName);
            if(theServerSpecifiedConfig != null)
            {
                theJSONConfig = theServerSpecifiedConfig;

                GSLogger.d("Using for filter " + theLocalFilterCfgName + " server-side config");
            }
            else
            {
                GSLogger.d("Using for filter " + theLocalFilterCfgName + " client-side config");
            }

            SetFilter(new StatsFilter(this, theLocalFilterCfgName, theJSONConfig));
        }
        catch (Exception e)
        {
            GSLogger.d("Failed to create filter: " + e.getMessage());
        }

        updateDebugMirrorFlag();
    }

    public String GetID()
    {
        return senderId;
    }

    public void SetFilter(StatsFilter theFilter)
    {
        filter = theFilter;
    }

    public StatsFilter GetFilter()
    {
        return filter;
    }

    // reloads the filter from server-side settings and updates the debug mirror flag
    public void OnSettingsUpdated()
    {
        try
        {
            if(filter != null)
            {
                JSONObject cfg = gsServices.GetSettings().GetSettingJSON(filter.filterName);
                if(cfg != null)
                {
                    filter.reset();
                    filter.applyFilter(cfg);
                    GSLogger.d("Updated filter from server-side settings");
                }
            }

            updateDebugMirrorFlag();
        }
        catch (Exception e)
        {
            GSLogger.e("OnSettingsUpdated: " + e.getMessage());
        }
    }

    public void OnADIDUpdated()
    {
        updateDebugMirrorFlag();
    }

    public void SendEventFiltered(String theEventName, AdsEvent theAdsEvent)
    {
        boolean sent = true;
        if(filter != null)
        {
            sent = filter.sendEvent(theEventName, theAdsEvent);
        }
        else
        {
            SendEvent(theEventName, theAdsEvent);
        }

        if(sent == true)
        {
            // forward
            for (GSService current : gsServices.GetServices())
            {
                current.OnEventSent(senderId, theAdsEvent);
            }

            if ((debugMirrorEnabled == true) || (GSSettings.mDebugMirrorEvents == true))
            {
                StatsSender AWSSender = gsServices.GetStats().GetSender(Stats.SENDER_AWS);
                if (AWSSender != null && AWSSender != this)
                {
                    // creating a copy and renaming it
                    AdsEvent awsEvent = new AdsEvent(theAdsEvent, "debug_mirror");

                    awsEvent.With("sender", this.senderId);
                    awsEvent.With("name_original", theAdsEvent.mEventName);

                    AWSSender.SendEvent(theEventName, awsEvent);
                }
            }
        }
    }

    public void SetDebugMirrorFlag(boolean enabled)
    {
        GSLogger.d("StatsSender: SetDebugMirrorFlag (" + senderId + "): " + debugMirrorEnabled + " -> " + enabled);
        debugMirrorEnabled = enabled;
    }
}
