/*
 * Base for one analytics backend identified by senderId. Subclasses implement the event hooks and
 * SendEvent, while this class routes events through an optional StatsFilter and mirrors them.
 * CreateFilter must run first because it stores the GSServices reference that SendEventFiltered,
 * OnSettingsUpdated and the debug mirror check dereference. After a send counts as done, every
 * registered service gets OnEventSent. When the debug mirror flag or the global GSSettings switch
 * is on, a renamed copy also goes straight to the AWS sender. The mirror flag is recomputed from
 * settings on filter creation, settings updates and ADID updates, and it stays on once true.
 */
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
    /**
     * Once true, it stays true until SetDebugMirrorFlag(false), because updateDebugMirrorFlag
     * returns early instead of clearing it.
     */
    private boolean debugMirrorEnabled = false;

    public StatsSender(String senderId)
    {
        this.senderId = senderId;
    }

    /**
     * Sends without filtering; SendEventFiltered calls it directly when no filter is set, and the
     * mirror path calls it on the AWS sender.
     */
    public abstract void SendEvent(String userId, AdsEvent event);
    public abstract void Flush();

    public abstract void OnInit(String userId, String afid, int connectionState, String sdkVersion);
    public abstract void OnPause(int connectionState);
    public abstract void OnResume(int connectionState);

    public abstract void OnItemUsed(String userId, int connectionState, String gameSlot);

    public abstract void OnInitAds(int connectionState, String keysHash);
    public abstract void OnSlotOnScreen(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean canShow, boolean qualifies, boolean gotError);
    public abstract void OnPrerollPlayed(String userId, int connectionState, String prerollFileName);
    public abstract void OnImpressionConfirm(String userId, int connectionState, String impressionId, String customData0, String customData1, String customData2, int success);
    public abstract void OnInsentiveShown(String userId, int connectionState, String adId, String fid);

    public abstract void OnPurchase(String userId, String originalJson, String signature, String price, String currency, String sku, int amount, boolean validated, boolean sandbox);
    public abstract void OnBidderFailed(String userId, int connectionState, String slotId, String bidderName, String reason);
    public abstract void OnAuctionStarted(String userId, int connectionState, String slotId, String adType, String bidders);
    public abstract void OnAuctionCompleted(String userId, int connectionState, String slotId, String adType, String bidders, String winnerName, float completeTime);
    public abstract void OnAuctionFailed(String userId, int connectionState, String slotId, String adType, String bidders);
    public abstract void OnAuctionTimedout(String userId, int connectionState, String slotId, String adType, String missedBidders);
    public abstract void OnLogGIResult(int connectionState, int hasBid, int videoReady, int waitCount, int maxWait, int won, int statusOrdinal);

    public abstract void OnUserIDSet(String userId, String afid);
    public abstract void OnAFIDSet(String userId, String afid);

    public abstract void OnRequestVideoCompleted(String userId, int connectionState, String slotId, String bidderName, String adId, String fid, AdsRequestPersonalizedEnum requestPersonalized);
    public abstract void OnRequestVideo(String userId, int connectionState, String slotId, String bidderName, AdsRequestPersonalizedEnum requestPersonalized);
    public abstract void OnRequestVideoFailed(String userId, int connectionState, String slotId, String bidderName, String reason, String adId, String fid, AdsRequestPersonalizedEnum requestPersonalized);

    public abstract void OnVideoStarted(String userId, int connectionState, String gameSlot, String slotId, String bidderName, String adId, String fid, String placement);
    public abstract void OnVideoFinished(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean success, boolean clicked, String adId, String fid, String bidderToken, String lastNetwork);

    /**
     * Turns the flag on only when this sender is listed for mirroring and either the current user
     * id or the advertising id appears on the matching checklist setting.
     */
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
                // Plain substring matching: a list "alpha,beta" matches a sender id "alpha" but
                // also "alp" or "ta".
                if (senders.contains(senderId) == true)
                {
                    // first checkout user
                    String users = gsServices.GetSettings().GetSettingString("checklist_users", "");
                    String currentUser = gsServices.GetUser().GetUserID();
                    GSLogger.d("StatsSender: UpdateDebugMirrorFlag: checklist users (our user id - " + currentUser + "): '" + users + "'");
                    boolean lastEnabled = debugMirrorEnabled;
                    // The isEmpty test matters because an empty string is contained in every list,
                    // which would otherwise enable the mirror for users without an id.
                    debugMirrorEnabled = (currentUser.isEmpty() == false) && (users.contains(currentUser) == true);

                    // no user on checklist, check the advertising ID
                    if (debugMirrorEnabled == false)
                    {
                        // The advertising id is only consulted when the user check fails and the
                        // provider reports success; otherwise the flag stays false.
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
            // The flag keeps whatever value was assigned before the exception was thrown.
            GSLogger.w("StatsSender: UpdateDebugMirrorFlag: something gone wrong: " + e.getMessage());
        }
    }

    // loads the filter config from "gsgs/<name>.json", a server-side config with the same name takes precedence
    public void CreateFilter(GSServices theGSServices, String theLocalFilterCfgName)
    {
        // Stored before any parsing so that later sends and updates still have the services
        // reference even if filter creation fails.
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

            // The filter keeps the config name, which OnSettingsUpdated later uses to look up
            // fresh server settings.
            SetFilter(new StatsFilter(this, theLocalFilterCfgName, theJSONConfig));
        }
        catch (Exception e)
        {
            GSLogger.d("Failed to create filter: " + e.getMessage());
        }

        // Runs whether or not the filter was created, so the mirror flag gets its first evaluation
        // here.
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
                    // The filter is reset and reapplied only when the server holds a config under
                    // the filter's name; without one, the current rules stay unchanged.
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

    public void SendEventFiltered(String userId, AdsEvent event)
    {
        // Without a filter, the event is sent directly and always counts as sent; with one, the
        // filter's return value decides whether forwarding and mirroring happen.
        boolean sent = true;
        if(filter != null)
        {
            sent = filter.sendEvent(userId, event);
        }
        else
        {
            SendEvent(userId, event);
        }

        if(sent == true)
        {
            // forward
            for (GSService current : gsServices.GetServices())
            {
                current.OnEventSent(senderId, event);
            }

            if ((debugMirrorEnabled == true) || (GSSettings.mDebugMirrorEvents == true))
            {
                StatsSender AWSSender = gsServices.GetStats().GetSender(Stats.SENDER_AWS);
                // Excludes the AWS sender itself so its events are not mirrored back to it, and
                // skips mirroring when no AWS sender is registered.
                if (AWSSender != null && AWSSender != this)
                {
                    // creating a copy and renaming it
                    AdsEvent awsEvent = new AdsEvent(event, "debug_mirror");

                    awsEvent.With("sender", this.senderId);
                    awsEvent.With("name_original", event.mEventName);

                    // Calls SendEvent rather than SendEventFiltered, so the AWS sender's filter
                    // and the OnEventSent loop are not applied to the mirrored copy.
                    AWSSender.SendEvent(userId, awsEvent);
                }
            }
        }
    }

    /**
     * Manual override. After setting false, a later settings or ADID update can turn the flag back
     * on if the checklists match; a true value is never cleared by those updates.
     */
    public void SetDebugMirrorFlag(boolean enabled)
    {
        GSLogger.d("StatsSender: SetDebugMirrorFlag (" + senderId + "): " + debugMirrorEnabled + " -> " + enabled);
        debugMirrorEnabled = enabled;
    }
}
