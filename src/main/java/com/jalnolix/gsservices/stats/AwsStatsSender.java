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

class AwsStatsSender extends StatsSender implements GSAdvertisingIDProviderListener
{
    private MobileAnalyticsManager analyticsManager;
    private boolean networkInfoAllowed = false;
    private String ipAddress = "";

    private boolean advertisingIdAllowed = false;
    private boolean advertisingIdReady = false;
    private boolean limitAdTracking = false;
    private String advertisingId = "";

    private boolean deviceIdAllowed = false;
    private String deviceId = "";

    private Context context = null;

    private boolean specialPrefixesEnabled = false;

    public AwsStatsSender(GSServices services, Context in_context, String in_appID, String in_cognitoPoolID)
    {
        super(Stats.SENDER_AWS);

        CreateFilter(services, "aws_filter");

        context = in_context;

        AdsSettings.AWS_APP_ID = in_appID;
        AdsSettings.AWS_COGNITO_POOL_ID = in_cognitoPoolID;

        specialPrefixesEnabled = gsServices.GetSettingBoolean("aws_allow_special_prefixes",false);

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
        return "";
    }


    private String getInstaller()
    {
        String installerName = "unknown";
        try
        {
            String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

            installerName = (installer == null) ? "null" : installer;
        }
        catch(Exception e)
        {
            GSLogger.e("GetInstaller: exception: " + e.getMessage());
        }

        GSLogger.d("GetInstaller: " + installerName);
        return installerName;
    }

    private String getSignature()
    {
        StringBuilder sb = new StringBuilder();
        try
        {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            for(Signature signature: signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                if(sb.length() != 0)
                    sb.append(";");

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

    @Override
    public void SendEvent(String usrID, AdsEvent event)
    {
        try
        {
            String eventName;
            if(event.mRawData)
                eventName = event.mEventName;
            else
                eventName = event.mPrefix + "_" + event.mEventName;

            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a(eventName);

            boolean allowSpecialPrefixes = specialPrefixesEnabled && event.mPrefix.equals("c") && !event.mRawData;

            GSLogger.d("AWS: custom event: '" + eventName + "'");

            //add attributes
            if(!event.mRawData)
                eventAWS.b("user_id", usrID);
            for(AdsEvent.Attribute attribute: event.mAttributes)
            {
                String prefix = "";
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

    @Override
    public void OnAFIDSet(String in_userIDStr, String in_afidStr)
    {
        try
        {
            GSLogger.d("AWS OnAFIDSet: userID - " + in_userIDStr + ", AFID - " + in_afidStr);

            if(in_afidStr == null || in_afidStr.isEmpty())
                GSLogger.e("Empty or null AFID during AWS OnAFIDSet");

            //submit afid set event to server
            SendEvent(in_userIDStr, (new AdsEvent("afid_set")).With("user_id", in_userIDStr).With("afid", in_afidStr).SetPrefix("a"));
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS OnAFIDSet: " + e.getMessage());
        }
    }

    @Override
    public void OnAuctionCompleted(String in_userIDStr, int in_conn, String in_slotStr, String in_sizeStr, String in_tagStr, String in_bidderStr, float in_timeTook)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.finish")
                    .b("user_id", in_userIDStr)
                    .b("slot_id", in_slotStr)
                    .b("a_type", in_sizeStr)
                    .b("bidders", in_tagStr)
                    .b("winner", in_bidderStr)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) in_conn)
                    .a("timetook", (double) in_timeTook);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.finish");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnAuctionFailed(String in_userIDStr, int in_conn, String in_slotStr, String in_sizeStr, String in_tagStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.fail")
                    .b("user_id", in_userIDStr)
                    .b("slot_id", in_slotStr)
                    .b("a_type", in_sizeStr)
                    .b("bidders", in_tagStr)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.fail");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnAuctionStarted(String in_userIDStr, int in_conn, String in_slotStr, String in_sizeStr, String in_tagStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.start")
                    .b("user_id", in_userIDStr)
                    .b("slot_id", in_slotStr)
                    .b("a_type", in_sizeStr)
                    .b("bidders", in_tagStr)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.start");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnAuctionTimedout(String in_userIDStr, int in_conn, String in_slotStr, String in_sizeStr, String in_tagStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("auction.timeout")
                    .b("user_id", in_userIDStr)
                    .b("slot_id", in_slotStr)
                    .b("a_type", in_sizeStr)
                    .b("bidders", in_tagStr)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: auction.timeout");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnBidderFailed(String in_userIDStr, int in_conn, String in_slotStr, String in_bidderStr, String in_reason)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("bidder.failed")
                    .b("user_id", in_userIDStr)
                    .b("slot_id", in_slotStr)
                    .b("bidder", in_bidderStr)
                    .b("reason", in_reason)
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: bidder.failed");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnImpressionConfirm(String in_userIDStr, int in_conn, String in_impressionID, String in_c0, String in_c1, String in_c2, int in_success)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("confirm")
                    .b("user_id", in_userIDStr)
                    .b("impression_id", in_impressionID)
                    .b("c0", in_c0)
                    .b("c1", in_c1)
                    .b("c2", in_c2)
                    .a("connection", (double) in_conn)
                    .a("success", (double) in_success);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: item.used");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnInfoReceived(boolean isReady, boolean isLimitAdTracking, String strAdvertisingID)
    {
        //memorize info
        advertisingIdReady = isReady;
        limitAdTracking = isLimitAdTracking;
        advertisingId = strAdvertisingID;
    }

    @Override
    public void OnInit(String in_idfaStr, String in_afidStr, int in_conn, String in_sdkVerStr)
    {
        if(gsServices.IsInited())
        {
            GSSettings settings = gsServices.GetSettings();

            networkInfoAllowed = settings.GetSettingInt("aws_allow_network_info", 1) != 0;
            if (networkInfoAllowed)
                ipAddress = getIpAddress(true);

            advertisingIdAllowed = gsServices.GetSettings().GetSettingInt("aws_allow_advertising_id_info", 1) != 0;
            if (advertisingIdAllowed)
            {
                GSAdvertisingIDProvider advertisingIDProvider = gsServices.GetAdvertisingIDProvider();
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
                    String devID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    if(devID != null)
                        deviceId = devID;
                }
                catch(Exception e)
                {
                    Log.e("GSAds", "AWSStatsSender: something wrong when loading device (android) ID: " + e.getMessage());
                }
            }

            boolean allowSpecialPrefixes = gsServices.GetSettings().GetSettingInt("aws_allow_special_prefixes", 1) != 0;

            if(allowSpecialPrefixes != specialPrefixesEnabled)
            {
                specialPrefixesEnabled = allowSpecialPrefixes;
                gsServices.SetSetting("aws_allow_special_prefixes", allowSpecialPrefixes);
            }
        }
        else
        {
            GSLogger.e("AWS OnInit: called with services being non inited, cannot settle up properly");
        }

        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("init")
                    .b("user_id", in_idfaStr)
                    .b("afid", in_afidStr)
                    .b("sdk_version", in_sdkVerStr)
                    .b("signature", getSignature())
                    .b("installer", getInstaller())
                    .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                    .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS init - " + in_sdkVerStr + " - " + in_afidStr);

            if(in_idfaStr == null || in_idfaStr.isEmpty())
                GSLogger.e("Empty or null UserID during AWS initialization (and sending basic 'init' event)");

            Flush();
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnInitAds(int in_conn, String in_keyHashStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("init_ads")
                            .b("key_hash", in_keyHashStr)
                            .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                            .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS init ads - key hash: " + in_keyHashStr);

            Flush();
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnInsentiveShown(String in_userIDStr, int in_conn, String in_adID, String in_filledAdID)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("insentive.shown")
                                                        .b("user_id", in_userIDStr)
                                                        .b("adid", in_adID)
                                                        .b("fid", in_filledAdID)
                                                        .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: insentive.shown");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnItemUsed(String in_userIDStr, int in_conn, String in_itemStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("item.used")
                                                            .b("user_id", in_userIDStr)
                                                            .b("gameslot", in_itemStr)
                                                            .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: item.used");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnLogGIResult(int in_conn, int in_unused, int in_organic, int days, int cents, int won, int lost)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("gs.result")
                    .a("organic", (double) in_organic)
                    .a("days", (double) days)
                    .a("cents", (double) cents)
                    .a("won", (double) won)
                    .a("lost", (double) lost)
                    .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: gs.result");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnPause(int in_unused)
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

    @Override
    public void OnPrerollPlayed(String in_userIDStr, int in_conn, String in_prerollStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("preroll")
                                                                .b("user_id", in_userIDStr)
                                                                .b("preroll", in_prerollStr)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: preroll");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnPurchase(String in_userIDStr, String in_extID, String in_extTitle, String in_priceStr,
                              String in_isoCurrStr, String in_skuStr, int in_quantity, boolean in_isOrg, boolean in_isValid)
    {
        try
        {
            double quantity = in_quantity;
            AnalyticsEvent purchaseEvent = AmazonMonetizationEventBuilder.a(analyticsManager.a())
                    .e(in_skuStr)
                    .d(in_isoCurrStr + in_priceStr)
                    .b(quantity)
                    .a();

            GSLogger.d("AWS: purchase event: sku: " + in_skuStr + ", formatted item price: " + in_isoCurrStr + in_priceStr + ", quantity: " + quantity);

            analyticsManager.a().a(purchaseEvent);
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS purchase event: " + e.getMessage());
        }
    }

    @Override
    public void OnRequestVideo(String in_userIDStr, int in_conn, String in_slotStr, String in_tagStr,
                                      AdsRequestPersonalizedEnum enPersonalized)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.request")
                                                                .b("user_id", in_userIDStr)
                                                                .b("slot_id", in_slotStr)
                                                                .b("bidder", in_tagStr)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) in_conn)
                                                                .b("personalized", enPersonalized.name());

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.request");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnRequestVideoCompleted(String in_userIDStr, int in_conn, String in_slotStr, String in_tagStr, String in_adID, String in_filledAdID,
                                           AdsRequestPersonalizedEnum enPersonalized)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.completed")
                                                                .b("user_id", in_userIDStr)
                                                                .b("slot_id", in_slotStr)
                                                                .b("bidder", in_tagStr)
                                                                .b("adid", in_adID)
                                                                .b("fid", in_filledAdID)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) in_conn)
                                                                .b("personalized", enPersonalized.name());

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
    public void OnRequestVideoFailed(String in_userIDStr, int in_conn, String in_slotStr, String in_tagStr, String in_reason, String in_adID, String in_filledAdID,
                                        AdsRequestPersonalizedEnum enPersonalized)
    {
        try
        {
            if(in_reason.length() >= 199)
                in_reason = in_reason.substring(0,197);

            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.failed")
                                                                .b("user_id", in_userIDStr)
                                                                .b("slot_id", in_slotStr)
                                                                .b("reason", in_reason)
                                                                .b("bidder", in_tagStr)
                                                                .b("adid", in_adID)
                                                                .b("fid", in_filledAdID)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) in_conn)
                                                                .b("personalized", enPersonalized.name());

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.failed");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnResume(int in_unused)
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

    @Override
    public void OnSlotOnScreen(String in_userIDStr, int in_conn, String in_itemStr, String in_slotStr, String in_tagStr, boolean in_isFound, boolean in_isRealUsed, boolean in_isClick)
    {
        try
        {
            int status = 0;
            if(!in_isRealUsed)
                status = 5;//can not reach
            else
            if(!in_isFound)
                status = 1;//failed to load
            else
            if(!in_isClick)
                status = 2;//not used
            else
            if(in_isClick)
                status = 3;//used

            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("slot.onscreen")
                                                                .b("user_id", in_userIDStr)
                                                                .b("gameslot", in_itemStr)
                                                                .b("slot_id", in_slotStr)
                                                                .b("bidder", in_tagStr)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) in_conn)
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

    @Override
    public void OnUserIDSet(String in_userIDStr, String in_afidStr)
    {
        try
        {
            GSLogger.d("AWS OnUserIDSet: userID - " + in_userIDStr + ", AFID - " + in_afidStr);

            if(in_userIDStr == null || in_userIDStr.isEmpty())
                GSLogger.e("Empty or null UserID during AWS OnUserIDSet");

            //submit user_id set event to server
            SendEvent(in_userIDStr, (new AdsEvent("user_id_set")).With("user_id", in_userIDStr).With("afid", in_afidStr).SetPrefix("a"));
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS OnUserIDSet: " + e.getMessage());
        }
    }

    @Override
    public void OnVideoFinished(String in_userIDStr, int in_conn, String in_itemStr, String in_slotStr, String in_tagStr, boolean in_isRealUsed, boolean in_isClick, String in_adID, String in_filledAdID, String in_impressionID, String in_networkStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.finish")
                                                                .b("user_id", in_userIDStr)
                                                                .b("slot_id", in_slotStr)
                                                                .b("bidder", in_tagStr)
                                                                .b("gameslot", in_itemStr)
                                                                .b("adid", in_adID)
                                                                .b("fid", in_filledAdID)
                                                                .b("impid", in_impressionID)
                                                                .b("network", in_networkStr)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("success", (double) (in_isRealUsed?1 : 0))
                                                                .a("clicked", (double) (in_isClick? 1:0))
                                                                .a("connection", (double) in_conn);

            //submit to server
            analyticsManager.a().a(eventAWS);

            GSLogger.d("AWS: video.finish");
        }
        catch(Exception e)
        {
            GSLogger.e("Failed AWS event: " + e.getMessage());
        }
    }

    @Override
    public void OnVideoStarted(String in_userIDStr, int in_conn, String in_itemStr, String in_slotStr, String in_tagStr, String in_adID, String in_filledAdID, String in_placeStr)
    {
        try
        {
            //create custom event
            AnalyticsEvent eventAWS = analyticsManager.a().a("video.started")
                                                                .b("user_id", in_userIDStr)
                                                                .b("slot_id", in_slotStr)
                                                                .b("gameslot", in_itemStr)
                                                                .b("bidder", in_tagStr)
                                                                .b("adid", in_adID)
                                                                .b("fid", in_filledAdID)
                                                                .b("place", in_placeStr)
                                                                .b(AdsEvent.GetUUIDKey(), AdsEvent.GenerateUUID().toString())
                                                                .a("connection", (double) in_conn);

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
