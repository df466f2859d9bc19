// Stand-in for AWS Mobile Analytics' ClientContext (obfuscated getters as called: a package name,
// b app title, c version code, d version name, e locale, f make, g model, h platform, i platform version).
package com.amazonaws.mobileconnectors.amazonmobileanalytics.internal.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;

public class ClientContext {
    private final String packageName;
    private String title = "";
    private String versionCode = "";
    private String versionName = "";

    ClientContext(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName;
        } catch (Exception ignored) {
        }
    }

    public String a() { return packageName; }
    public String b() { return title; }
    public String c() { return versionCode; }
    public String d() { return versionName; }
    public String e() { return Locale.getDefault().toString(); }
    public String f() { return Build.MANUFACTURER; }
    public String g() { return Build.MODEL; }
    public String h() { return "ANDROID"; }
    public String i() { return Build.VERSION.RELEASE; }
}
