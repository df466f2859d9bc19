/*
 * Sets up attribution and purchase tracking. Init compares the customer user ID with the one held
 * by the shared stats, then creates an AppsFlyer sender and a Facebook sender and registers both
 * as early senders with the stats service. The AppsFlyer purchase-validation flag lives here, and
 * the AppsFlyer sender reads it on each purchase. Init must run before
 * SetAppsFlyerPurchaseValidation, because that method dereferences the sender that Init creates.
 */
package com.jalnolix.gstraf;

import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gstraf.senders.AppsFlyerSender;
import com.jalnolix.gstraf.senders.FacebookSender;

public class GSTraf implements GSService
{
    /**
     * Null until Init runs, so calling SetAppsFlyerPurchaseValidation before Init throws a
     * NullPointerException.
     */
    AppsFlyerSender appsFlyerSender = null;
    /**
     * Starts true. Init turns it off when an alternative billing provider is active, and the
     * setter then refuses to turn it back on.
     */
    private boolean appsFlyerPurchaseValidation = true;

    GSServices services;

    public GSTraf(GSServices services)
    {
        GSLogger.d("Created traf service");
        this.services = services;
    }

    public boolean GetAppsFlyerPurchaseValidation()
    {
        return appsFlyerPurchaseValidation;
    }
    public GSServices GetServices()
    {
        return services;
    }

    public void Init(
            String appsFLyerID,
            final String customerUserID
            )
    {
        GSLogger.d("Initing traf with AppsFlyerID " + appsFLyerID + " / (customer user ID) " + customerUserID);

        String userID = services.GetStats().GetUserID();

        // An empty main ID with a nonempty customer ID only warns; otherwise any difference
        // alerts. For example, main "u1" with customer "" alerts, while both empty passes
        // silently.
        if( userID.isEmpty() && !customerUserID.isEmpty() )
        {
            GSLogger.w("GSTraf: initializing with UserID '" + customerUserID + "' while there was no call to GSServices.WithUser(id)");
        }else
        {
            if( userID.compareTo(customerUserID) != 0 )
            {
                services.AlertError("GSTraf: initializing with UserID '" + customerUserID + "' which differs from main one '" + userID + "' (settled through GSServices.WithUser(id))", "gstraf_check_user_id_differss");
            }
        }

        appsFlyerSender = new AppsFlyerSender(this, appsFLyerID, customerUserID);
        services.GetStats().WithEarlySender(appsFlyerSender);

        FacebookSender fbSender = null;
        // A Facebook failure is logged and does not stop Init, because the AppsFlyer sender is
        // already registered by this point.
        try{
            fbSender = new FacebookSender(this);
            services.GetStats().WithEarlySender(fbSender);
        }
        catch(Exception e)
        {
            GSLogger.e("Initing traf: Can't init GSFacebook: " + e.getMessage() + " (cause: " + ((e.getCause() != null)?e.getCause().toString():"unknown") + ")");
        }

        // A sender that failed to construct and one whose SDK reports no initialisation both lead
        // to the same alert.
        if( fbSender == null || !fbSender.isFacebookInitialized() )
        {
            services.AlertError( "GSTraf: GSFacebook wasn't initialized, please recheck ID", "gstraf_fb_check_initialized_error_dialog");
        }

        if( appsFlyerSender.isNonGooglePlayPlatform() )
        {
            GSLogger.d("GSTraf: As validation is forbidden of platform make auto call to forbid purchase validation");

            SetAppsFlyerPurchaseValidation(false);
        }
    }
    @Override
    public boolean IsInitialized()
    {
        // True once the AppsFlyer sender exists, even when the Facebook sender failed.
        return appsFlyerSender != null;
    }
    public void SetAppsFlyerPurchaseValidation(boolean isValidating)
    {
        if( isValidating && appsFlyerSender.isNonGooglePlayPlatform() )
        {
            services.AlertError("GSTraf: SetAppsFlyerPurchaseValidation: trying to enable validation for non Google Play platform", "gstraf_validation_non_gp");
        }else
        {
            GSLogger.d("GSTraf: SetAppsFlyerPurchaseValidation: " + appsFlyerPurchaseValidation + " -> " + isValidating);
            appsFlyerPurchaseValidation = isValidating;
        }
    }
}
