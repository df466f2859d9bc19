/*
 * Methods marked @JavascriptInterface let script inside a WebView ask whether an app or URL scheme
 * can be opened on the device and then open it. Each uses the held Activity's PackageManager or
 * startActivity. The launch methods add FLAG_ACTIVITY_NEW_TASK and swallow any exception, so a
 * failed launch returns nothing to the script.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.jalnolix.gsservices.utils.GSLogger;

public class JsAppBridge {
    protected Activity activity;

    public JsAppBridge(Activity act) {
        activity = act;
    }

    /**
     * True when the package is installed; only NameNotFoundException is caught, so other
     * exceptions reach the caller.
     */
    @JavascriptInterface
    public boolean IsAppSupported(String pack) {
        GSLogger.d("IsAppSupported: " + pack);
        PackageManager pm = activity.getPackageManager();
        boolean app_installed;

        try {
            pm.getPackageInfo(pack, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    @JavascriptInterface
    public boolean IsSchemeSupported(String scheme) {
        GSLogger.d("IsSchemeSupported: " + scheme);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // resolveActivityInfo returns null when nothing handles the URI, and the resulting
            // NullPointerException lands in the catch as false, as does a bad scheme; true only
            // when the resolved activity is exported.
            ActivityInfo activityInfo =
                    intent.resolveActivityInfo(activity.getPackageManager(), 0);
            return activityInfo.exported;

        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void PerformApp(String pack) {
        GSLogger.d("PerformApp: " + pack);

        try {
            PackageManager manager = activity.getPackageManager();
            // getLaunchIntentForPackage returns null for a package that is missing or has no
            // launcher activity; the exception that follows is caught, so the call does nothing.
            Intent i = manager.getLaunchIntentForPackage(pack);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Exception e) {
        }
    }

    @JavascriptInterface
    public void PerformScheme(String scheme) {
        GSLogger.d("PerformScheme: " + scheme);

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
