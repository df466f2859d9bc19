/*
 * Sends the SDK's analytics events through an Amazon Mobile Analytics manager, which the
 * constructor builds from an app ID and a Cognito pool ID. Generic AdsEvent objects go through
 * SendEvent, which prefixes their names and can add a cached IP address, advertising ID and
 * Android ID. Each On* callback builds one named event directly, with string attributes and double
 * metrics. OnInit reads the server settings that gate those extras, refreshes the cached values,
 * sends the "init" event and flushes it. The advertising ID fields are written both by OnInit and
 * by the OnInfoReceived listener callback, and whichever runs last wins. Every method catches its
 * own exceptions and only logs them, so a failed event never reaches the caller.
 */
package com.jalnolix.gsservices.stats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.monetization.AmazonMonetizationEventBuilder;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProvider;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProviderListener;
import com.jalnolix.gsservices.utils.GSLogger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

/**
 * The constructor registers each instance as an advertising-ID listener, so OnInfoReceived can run
 * at any later time and overwrite the cached advertising values.
 */
class AwsStatsSender extends StatsSender implements GSAdvertisingIDProviderListener
{
    /**
     * Stays null if construction fails. Every event method then throws inside its own try and only
     * logs the failure; only OnPause and OnResume test for null first.
     */
    private MobileAnalyticsManager analyticsManager;
    /**
     * Set only in OnInit from "aws_allow_network_info". While it is false, dsa_ip is never
     * attached, even when an event asks for network info.
     */
    private boolean networkInfoAllowed = false;
    /**
     * Cached once per OnInit rather than per event, so a later network change is not seen until
     * OnInit runs again. It is "" when no IPv4 address was found.
     */
    private String ipAddress = "";

    /**
     * Gate applied only when an event is built; OnInfoReceived still stores the values while this
     * is false, but they are not sent.
     */
    private boolean advertisingIdAllowed = false;
    /**
     * Written both by OnInit, which polls the provider, and by OnInfoReceived, which the provider
     * calls. dsa_advert_id is sent only while this is true.
     */
    private boolean advertisingIdReady = false;
    private boolean limitAdTracking = false;
    private String advertisingId = "";

    /**
     * Gate from "aws_allow_device_id_info". deviceId stays "" on a fresh instance if the Android
     * ID lookup returns null or throws.
     */
    private boolean deviceIdAllowed = false;
    private String deviceId = "";

    /**
     * Used by getInstaller, getSignature and the Android ID lookup, all of which run only from
     * OnInit.
     */
    private Context context = null;

    /**
     * Read from the stored boolean at construction and refreshed from the server setting in
     * OnInit. It only affects non-raw events whose prefix is exactly "c".
     */
    private boolean specialPrefixesEnabled = false;

    /**
     * Order matters here: specialPrefixesEnabled is read before the identity events are sent,
     * because OnAFIDSet and OnUserIDSet go through SendEvent, which consults it. The app and pool
     * IDs are also written to static AdsSettings fields, so the last instance created determines
     * their values.
     */
    public AwsStatsSender(GSServices services, Context in_context, String in_appID, String in_cognitoPoolID)
    {
        super(Stats.SENDER_AWS);

        CreateFilter(services, "aws_filter");

        context = in_context;

        AdsSettings.AWS_APP_ID = in_appID;
        AdsSettings.AWS_COGNITO_POOL_ID = in_cognitoPoolID;

        // When nothing is stored this reads false. OnInit writes the server value back under the
        // same key, so the next construction starts from it.
        specialPrefixesEnabled = gsServices.GetSettingBoolean("aws_allow_special_prefixes",false);

        // A failure here leaves analyticsManager null but construction goes on. The identity
        // events below are still attempted and fail into their own catch blocks.
        try
        {
            //get analytics manager
            analyticsManager = MobileAnalyticsManager.a(in_context, in_appID, in_cognitoPoolID);
            GSLogger.d("AWS inited");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed to init AWS stats: " + e.getMessage());
        }

        String afid = services.GetUser().GetAFID();
        String userIDStr = services.GetUser().GetUserID();
        // Both identity events fire when both IDs are present: an afid "X" and a user ID "U"
        // produce an afid_set event and then a user_id_set event, each carrying both values.
        if(afid != null && !afid.isEmpty())
            OnAFIDSet(userIDStr, afid);
        if(userIDStr != null && !userIDStr.isEmpty())
            OnUserIDSet(userIDStr, afid);

        //get advertising ID info to update AWS event with it
        gsServices.GetAdvertisingIDProvider().ListenerAdd(this);
    }


    private String getIpAddress(boolean useIPv4)
    {
        try
        {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces)
            {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress();
                        // InetAddress text for IPv6 always contains colons and IPv4 text never
                        // does, which makes this single check enough to split the two families.
                        boolean isIPv4 = sAddr.indexOf(':')<0;

                        if (useIPv4)
                        {
                            if (isIPv4)
                                return sAddr;
                        }
                        else
                        {
                            if (!isIPv4)
                            {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                // For example, in "fe80::a1b2%wlan0" the '%' is at index 10, so
                                // the result is "FE80::A1B2". Addresses without a zone are only
                                // upper-cased.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            GSLogger.e("GetIPAddress: exception: " + e.getMessage());
        }
        // Also reached when interfaces exist but none has a non-loopback address of the wanted
        // family.
        return "";
    }


    /**
     * The init event can tell three outcomes apart: the installer package name, the literal "null"
     * when the package manager reports no installer, and "unknown" when the lookup throws.
     */
    private String getInstaller()
    {
        String installerName = "unknown";
        try
        {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            // The null case is turned into the text "null" so the attribute is never empty and
            // differs from the "unknown" exception value.
            installerName = (installer == null) ? "null" : installer;
        }
        catch(Exception e)
        {
            GSLogger.e("GetInstaller: exception: " + e.getMessage());
        }

        GSLogger.d("GetInstaller: " + installerName);
        return installerName;
    }

    /**
     * Hashes each signing certificate with the "SHA" (SHA-1) digest and joins the Base64 strings
     * with ';', so two certificates give "h1;h2". If an exception hits midway, the hashes built so
     * far are still returned; with none, the result is "".
     */
    private String getSignature()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for(Signature signature: signatures)
            {
                // A fresh digest per signature keeps each hash independent of the certificates
                // hashed before it.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                // The separator goes only between entries, never before the first or after the
                // last.
                if(sb.length() != 0)
                    sb.append(";");

                // Base64.DEFAULT ends each encoded hash with a line break, and that break stays
                // inside the joined string before any following ';'.
                sb.append(Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        }
        catch(Exception e)
        {
            GSLogger.e("GetSignature: exception: " + e.getMessage());
        }

        GSLogger.d("GetSignature: " + sb.toString());
        return sb.toString();
    }

    /**
     * Called by OnInit and OnInitAds right after they submit. It runs the same a().c() call that
     * OnPause and OnResume run after their own step. Failures, including a null manager, are
     * logged without the exception message.
     */
    @Override
    public void Flush()
    {
        try
        {
            GSLogger.d("Flushing AWS events");
            analyticsManager.a().c();
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS flush");
        }
    }

    /**
     * Generic path for AdsEvent objects. A raw event keeps its name, gets no user_id and no name
     * prefixes, and never carries IP, advertising ID or device ID data. Any other event becomes
     * "prefix_name", and every one of its attribute and metric names is prefixed.
     */
    @Override
    public void SendEvent(String userId, AdsEvent event)
    {
        try
        {
            String eventName;
            // For example, prefix "a" and name "afid_set" give "a_afid_set", while a raw event
            // named "afid_set" is sent unchanged.
            if(event.mRawData)
                eventName = event.mEventName;
            else
                eventName = event.mPrefix + "_" + event.mEventName;

            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a(eventName);

            // The special naming needs all three conditions: the stored flag, a prefix of exactly
            // "c", and a non-raw event. mPrefix is dereferenced here even for raw events, so a
            // null prefix sends the whole event into the catch.
            boolean allowSpecialPrefixes = specialPrefixesEnabled && event.mPrefix.equals("c") && !event.mRawData;

            GSLogger.d("AWS: custom event: '" + eventName + "'");

            //add attributes
            if(!event.mRawData)
                eventAWS.b("user_id", userId);
            for(AdsEvent.Attribute attribute: event.mAttributes)
            {
                String prefix = "";
                // The else pairs with the inner if, so raw events keep an empty prefix. With
                // special prefixes, "level" becomes "dsa_level" and "dsa_level" is left alone;
                // without them, prefix "c" turns "level" into "c_level".
                if(!event.mRawData)
                    if(allowSpecialPrefixes)
                        prefix = attribute.mName.startsWith("dsa") ? "" : "dsa_";
                    else
                        prefix = event.mPrefix + "_";
                eventAWS.b(prefix + attribute.mName, attribute.mValue);

                GSLogger.d("AWS: attribute added: " + prefix + attribute.mName + "=" + attribute.mValue);
            }

            //add metrics
            for(AdsEvent.Metric metric: event.mMetrics)
            {
                String prefix = "";
                // Same rule with "dsm" for metrics: "score" becomes "dsm_score" under special
                // prefixes and "c_score" otherwise, and a name already starting with "dsm" is
                // kept.
                if(!event.mRawData)
                    if(allowSpecialPrefixes)
                        prefix = metric.mName.startsWith("dsm") ? "" : "dsm_";
                    else
                        prefix = event.mPrefix + "_";
                eventAWS.a(prefix + metric.mName, Double.valueOf(metric.mValue));

                GSLogger.d("AWS: metric added: " + prefix + metric.mName + "=" + metric.mValue);
            }

            //add network info
            if(event.mAddNetworkInfo && networkInfoAllowed && !event.mRawData)
            {
                eventAWS.b("dsa_ip", ipAddress);

                GSLogger.d("AWS: attribute added: dsa_ip = " + ipAddress);
            }

            //add advertising info
            if(event.mAddAdvertisingIDInfo && advertisingIdAllowed && advertisingIdReady && !event.mRawData)
            {
                String prefix = "dsa_";

                eventAWS.b(prefix + "advert_id", advertisingId);
                GSLogger.d("AWS: attribute added: " + prefix + "advert_id" + " = " + advertisingId);

                double value = limitAdTracking == true ? 1.0 : 0.0;

                eventAWS.a(prefix + "limit_ad_tracking", value);
                GSLogger.d("AWS: attribute added: " + prefix + "limit_ad_tracking" + " = " + value);
            }

            //add device ID (android ID) info
            if(event.mAddDeviceIDInfo && deviceIdAllowed && !event.mRawData)
            {
                String prefix = "dsa_";

                eventAWS.b(prefix + "device_id", deviceId);

                GSLogger.d("AWS: attribute added: " + prefix + "device_id" + " = " + deviceId);
            }

            //submit to server
            analyticsManager.a().a(eventAWS);
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Still sends afid_set when afid is null or empty, after logging an error. The event goes
     * through SendEvent with the "a" prefix, so the special-prefix branch, which requires "c",
     * never applies and the names take the "a_" form.
     */
    @Override
    public void OnAFIDSet(String userId, String afid)
    {
        try
        {
            GSLogger.d("AWS OnAFIDSet: userID - " + userId + ", AFID - " + afid);

            if(afid == null || afid.isEmpty())
                GSLogger.e("Empty or null AFID during AWS OnAFIDSet");

            //submit afid set event to server
            SendEvent(userId, (new AdsEvent("afid_set")).With("user_id", userId).With("afid", afid).SetPrefix("a"));
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS OnAFIDSet: " + e.getMessage());
        }
    }

    /**
     * Builds the event directly instead of using SendEvent, so none of its prefixing or IP and ID
     * extras apply. Each call tags the event with a freshly generated UUID under
     * AdsEvent.GetUUIDKey(), and the int connection state and float completion time are sent as
     * double metrics.
     */
    @Override
    public void OnAuctionCompleted(String userId, int connectionState, String slotId, String adType, String bidders, String winnerName, float completeTime)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.finish")
                    .b("user_id", userId)
                    .b("slot_id", slotId)
                    .b("a_type", adType)
                    .b("bidders", bidders)
                    .b("winner", winnerName)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) connectionState)
                    .a("timetook", (double) completeTime);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.finish");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Same shape as auction.finish, without the winner attribute and the timetook metric.
     */
    @Override
    public void OnAuctionFailed(String userId, int connectionState, String slotId, String adType, String bidders)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.fail")
                    .b("user_id", userId)
                    .b("slot_id", slotId)
                    .b("a_type", adType)
                    .b("bidders", bidders)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.fail");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Same attribute set as auction.fail under the name "auction.start", with its own new UUID.
     */
    @Override
    public void OnAuctionStarted(String userId, int connectionState, String slotId, String adType, String bidders)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.start")
                    .b("user_id", userId)
                    .b("slot_id", slotId)
                    .b("a_type", adType)
                    .b("bidders", bidders)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.start");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * The missed bidders are reported under the same "bidders" key that the other auction events
     * use.
     */
    @Override
    public void OnAuctionTimedout(String userId, int connectionState, String slotId, String adType, String missedBidders)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.timeout")
                    .b("user_id", userId)
                    .b("slot_id", slotId)
                    .b("a_type", adType)
                    .b("bidders", missedBidders)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.timeout");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Carries the bidder and the failure reason text as given, with no length limit, unlike the
     * reason in video.failed.
     */
    @Override
    public void OnBidderFailed(String userId, int connectionState, String slotId, String bidderName, String reason)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("bidder.failed")
                    .b("user_id", userId)
                    .b("slot_id", slotId)
                    .b("bidder", bidderName)
                    .b("reason", reason)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: bidder.failed");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Unlike most direct events, confirm carries no UUID attribute. success is passed through as a
     * number rather than being reduced to 0 or 1.
     */
    @Override
    public void OnImpressionConfirm(String userId, int connectionState, String impressionId, String customData0, String customData1, String customData2, int success)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("confirm")
                    .b("user_id", userId)
                    .b("impression_id", impressionId)
                    .b("c0", customData0)
                    .b("c1", customData1)
                    .b("c2", customData2)
                    .a("connection", (double) connectionState)
                    .a("success", (double) success);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: item.used");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Provider callback. It stores the values whatever advertisingIdAllowed says, because that
     * gate is applied only when an event is built. It overwrites anything OnInit polled, and a
     * later OnInit overwrites it in turn.
     */
    @Override
    public void OnInfoReceived(boolean isReady, boolean isLimitAdTracking, String strAdvertisingID)
    {
        //memorize info
        advertisingIdReady = isReady;
        limitAdTracking = isLimitAdTracking;
        advertisingId = strAdvertisingID;
    }

    /**
     * Settings are read only when the services report they are inited. Otherwise every gate keeps
     * its previous value, which is false on a fresh instance. The init event and the flush happen
     * in both cases.
     */
    @Override
    public void OnInit(String userId, String afid, int connectionState, String sdkVersion)
    {
        if(gsServices.IsInited())
        {
            GSSettings settings = gsServices.GetSettings();

            // Each gate defaults to enabled: a missing setting reads as 1, and only an explicit 0
            // turns it off.
            networkInfoAllowed = settings.GetSettingInt("aws_allow_network_info", 1) != 0;
            if (networkInfoAllowed)
                ipAddress = getIpAddress(true);

            advertisingIdAllowed = gsServices.GetSettings().GetSettingInt("aws_allow_advertising_id_info", 1) != 0;
            if (advertisingIdAllowed)
            {
                GSAdvertisingIDProvider advertisingIDProvider = gsServices.GetAdvertisingIDProvider();
                // The provider is polled here so values that were ready before this sender
                // registered are not missed. It is skipped when the provider is null, leaving the
                // earlier values in place.
                if (advertisingIDProvider != null)
                {
                    advertisingIdReady = advertisingIDProvider.GetResult();
                    limitAdTracking = advertisingIDProvider.GetLAT();
                    advertisingId = advertisingIDProvider.GetAdvertisingID();
                }
            }

            deviceIdAllowed = gsServices.GetSettings().GetSettingInt("aws_allow_device_id_info", 1) != 0;
            if(deviceIdAllowed)
            {
                try
                {
                    // Read again on every inited OnInit. A null result keeps the previous value.
                    String devID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if(devID != null)
                        deviceId = devID;
                }
                catch(Exception e)
                {
                    Log.e("GSAds", "AWSStatsSender: something wrong when loading device (android) ID: " + e.getMessage());
                }
            }

            // The default here is 1, while the constructor's stored-boolean default is false. So
            // with no server setting the feature turns on at the first inited OnInit: stored
            // false, server value missing, result true.
            boolean allowSpecialPrefixes = gsServices.GetSettings().GetSettingInt("aws_allow_special_prefixes", 1) != 0;

            if(allowSpecialPrefixes != specialPrefixesEnabled)
            {
                specialPrefixesEnabled = allowSpecialPrefixes;
                // Written back only on change, so the next constructor already starts with the
                // server's choice.
                gsServices.SetSetting("aws_allow_special_prefixes", allowSpecialPrefixes);
            }
        }
        else
        {
            GSLogger.e("AWS OnInit: called with services being non inited, cannot settle up properly");
        }

        // getSignature and getInstaller run here on every OnInit call. The event is built and sent
        // even when userId is empty; the error is logged only after submission.
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("init")
                    .b("user_id", userId)
                    .b("afid", afid)
                    .b("sdk_version", sdkVersion)
                    .b("signature", getSignature())
                    .b("installer", getInstaller())
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS init - " + sdkVersion + " - " + afid);

            if(userId == null || userId.isEmpty())
                GSLogger.e("Empty or null UserID during AWS initialization (and sending basic 'init' event)");

            // Reached only when building and submitting succeeded, because any exception above
            // jumps to the catch and skips the flush.
            Flush();
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Takes no user ID, so this event has no user_id attribute. It flushes right after submitting,
     * as OnInit does.
     */
    @Override
    public void OnInitAds(int connectionState, String keysHash)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("init_ads")
                            .b("key_hash", keysHash)
                            .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                            .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS init ads - key hash: " + keysHash);

            Flush();
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * No UUID attribute is attached here, unlike the video and auction events.
     */
    @Override
    public void OnInsentiveShown(String userId, int connectionState, String adId, String fid)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("insentive.shown")
                                                        .b("user_id", userId)
                                                        .b("adid", adId)
                                                        .b("fid", fid)
                                                        .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: insentive.shown");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Also has no UUID attribute; it carries only the user, the game slot and the connection
     * state.
     */
    @Override
    public void OnItemUsed(String userId, int connectionState, String gameSlot)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("item.used")
                                                            .b("user_id", userId)
                                                            .b("gameslot", gameSlot)
                                                            .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: item.used");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Each int is sent as a double metric under a fixed name that differs from its parameter:
     * videoReady goes as "organic", waitCount as "days", maxWait as "cents" and statusOrdinal as
     * "lost".
     */
    @Override
    public void OnLogGIResult(int connectionState, int hasBid, int videoReady, int waitCount, int maxWait, int won, int statusOrdinal)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("gs.result")
                    .a("organic", (double) videoReady)
                    .a("days", (double) waitCount)
                    .a("cents", (double) maxWait)
                    .a("won", (double) won)
                    .a("lost", (double) statusOrdinal)
                    .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: gs.result");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Unlike the event methods, this checks for a null manager first and then does nothing. The
     * connection state is not sent. It runs b().a() and then the same a().c() that Flush runs.
     */
    @Override
    public void OnPause(int connectionState)
    {
        if(analyticsManager != null)
        {
            try
            {
                analyticsManager.b().a();
                analyticsManager.a().c();

                GSLogger.d("AWS: pause, submit");
            }
            catch(Exception e)
            {
                GSLogger.e("Failed to pause AWS stats: " + e.getMessage());
            }
        }
    }

    /**
     * Reports the preroll file name as given, with a new UUID per call.
     */
    @Override
    public void OnPrerollPlayed(String userId, int connectionState, String prerollFileName)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("preroll")
                                                                .b("user_id", userId)
                                                                .b("preroll", prerollFileName)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: preroll");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Uses the library's monetization event builder instead of a custom event. The formatted price
     * is currency and price joined with no space, so "USD" and "0.99" give "USD0.99", and an
     * amount of 3 becomes quantity 3.0.
     */
    @Override
    public void OnPurchase(String userId, String originalJson, String signature, String price,
                              String currency, String sku, int amount, boolean validated, boolean sandbox)
    {
        try
        {
            // The builder takes a double quantity, so the int amount is widened first.
            double quantity = amount;
            AnalyticsEvent purchaseEvent = AmazonMonetizationEventBuilder.a(analyticsManager.a())
                    .e(sku)
                    .d(currency + price)
                    .b(quantity)
                    .a();

            GSLogger.d("AWS: purchase event: sku: " + sku + ", formatted item price: " + currency + price + ", quantity: " + quantity);

            analyticsManager.a().a(purchaseEvent);
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS purchase event: " + e.getMessage());
        }
    }

    /**
     * requestPersonalized.name() is evaluated at the end of the chain, so a null enum throws, and
     * the event is dropped in the catch without being submitted.
     */
    @Override
    public void OnRequestVideo(String userId, int connectionState, String slotId, String bidderName,
                                      AdsRequestPersonalizedEnum requestPersonalized)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.request")
                                                                .b("user_id", userId)
                                                                .b("slot_id", slotId)
                                                                .b("bidder", bidderName)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) connectionState)
                                                                .b("personalized", requestPersonalized.name());

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.request");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Same null rule for requestPersonalized as video.request; adId and fid are added as given.
     */
    @Override
    public void OnRequestVideoCompleted(String userId, int connectionState, String slotId, String bidderName, String adId, String fid,
                                           AdsRequestPersonalizedEnum requestPersonalized)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.completed")
                                                                .b("user_id", userId)
                                                                .b("slot_id", slotId)
                                                                .b("bidder", bidderName)
                                                                .b("adid", adId)
                                                                .b("fid", fid)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) connectionState)
                                                                .b("personalized", requestPersonalized.name());

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.completed");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnRequestVideoFailed(String userId, int connectionState, String slotId, String bidderName, String reason, String adId, String fid,
                                        AdsRequestPersonalizedEnum requestPersonalized)
    {
        try
        {
            // Reasons of 199 characters or more are cut to their first 197: a 250-character reason
            // becomes 197 characters, and a 198-character one stays as it is. A null reason throws
            // here, so nothing is sent.
            if(reason.length() >= 199)
                reason = reason.substring(0,197);

            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.failed")
                                                                .b("user_id", userId)
                                                                .b("slot_id", slotId)
                                                                .b("reason", reason)
                                                                .b("bidder", bidderName)
                                                                .b("adid", adId)
                                                                .b("fid", fid)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) connectionState)
                                                                .b("personalized", requestPersonalized.name());

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.failed");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Mirrors OnPause: it is skipped for a null manager, then runs b().b() and the same a().c()
     * call.
     */
    @Override
    public void OnResume(int connectionState)
    {
        if(analyticsManager != null)
        {
            try
            {
                analyticsManager.b().b();
                analyticsManager.a().c();

                GSLogger.d("AWS: resume");
            }
            catch(Exception e)
            {
                GSLogger.e("Failed to resume AWS stats: " + e.getMessage());
            }
        }
    }

    /**
     * The checks run in order and the first match wins. Not qualifying gives 5 even if the other
     * flags are set; qualifying but unable to show gives 1; after that, gotError false gives 2 and
     * true gives 3, so status never stays 0.
     */
    @Override
    public void OnSlotOnScreen(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean canShow, boolean qualifies, boolean gotError)
    {
        try
        {
            int status = 0;
            if(!qualifies)
                status = 5;//can not reach
            else
            if(!canShow)
                status = 1;//failed to load
            else
            if(!gotError)
                status = 2;//not used
            else
            if(gotError)
                status = 3;//used

            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("slot.onscreen")
                                                                .b("user_id", userId)
                                                                .b("gameslot", gameSlot)
                                                                .b("slot_id", slotId)
                                                                .b("bidder", bidderName)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) connectionState)
                                                                .a("status", (double) status);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: slot.onscreen");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * Still sends user_id_set when userId is null or empty, after logging an error. Like
     * OnAFIDSet, it goes through SendEvent with the "a" prefix, so the special-prefix branch never
     * applies.
     */
    @Override
    public void OnUserIDSet(String userId, String afid)
    {
        try
        {
            GSLogger.d("AWS OnUserIDSet: userID - " + userId + ", AFID - " + afid);

            if(userId == null || userId.isEmpty())
                GSLogger.e("Empty or null UserID during AWS OnUserIDSet");

            //submit user_id set event to server
            SendEvent(userId, (new AdsEvent("user_id_set")).With("user_id", userId).With("afid", afid).SetPrefix("a"));
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS OnUserIDSet: " + e.getMessage());
        }
    }

    /**
     * The booleans become 1.0 or 0.0 metrics. bidderToken is stored under "impid" and lastNetwork
     * under "network".
     */
    @Override
    public void OnVideoFinished(String userId, int connectionState, String gameSlot, String slotId, String bidderName, boolean success, boolean clicked, String adId, String fid, String bidderToken, String lastNetwork)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.finish")
                                                                .b("user_id", userId)
                                                                .b("slot_id", slotId)
                                                                .b("bidder", bidderName)
                                                                .b("gameslot", gameSlot)
                                                                .b("adid", adId)
                                                                .b("fid", fid)
                                                                .b("impid", bidderToken)
                                                                .b("network", lastNetwork)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("success", (double) (success?1 : 0))
                                                                .a("clicked", (double) (clicked? 1:0))
                                                                .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.finish");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    /**
     * The placement is sent under "place", next to the same slot, bidder and ad identifiers that
     * video.finish uses.
     */
    @Override
    public void OnVideoStarted(String userId, int connectionState, String gameSlot, String slotId, String bidderName, String adId, String fid, String placement)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.started")
                                                                .b("user_id", userId)
                                                                .b("slot_id", slotId)
                                                                .b("gameslot", gameSlot)
                                                                .b("bidder", bidderName)
                                                                .b("adid", adId)
                                                                .b("fid", fid)
                                                                .b("place", placement)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) connectionState);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.started");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }
}
