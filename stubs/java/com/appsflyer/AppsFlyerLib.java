// Stand-in for the AppsFlyer SDK. There is no AppsFlyer server here:
// - the install's AppsFlyer id is made once and kept in the app's preferences;
// - the attribution AppsFlyer's server would send is put by a test or run (setConversionData);
//   start() hands it to the conversion listener on the main thread, or reports a failure if none was put;
// - purchase validation checks the Google Play signature (SHA1withRSA) against the given public key;
// - logged events are kept in memory, where a test reads them (getLoggedEvents).
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener conversionListener;
    private AppsFlyerInAppPurchaseValidatorListener validatorListener;
    private Map<String, Object> conversionData;
    private final List<Pair<String, Map<String, Object>>> events = new ArrayList<>();
    private String customerUserId;
    private boolean debugLog;
    private boolean collectIMEI = true;
    private int minTimeBetweenSessions;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void setConversionData(Map<String, Object> data) {
        conversionData = data;
    }

    public synchronized String getAppsFlyerUID(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        String uid = prefs.getString("AF_INSTALLATION", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(UUID.randomUUID().getLeastSignificantBits());
            prefs.edit().putString("AF_INSTALLATION", uid).commit();
        }
        return uid;
    }

    /**
     * Only stored here; the AppsFlyer SDK turns its own debug logging on or off with it.
     */
    public void setDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setCollectIMEI(boolean collect) {
        collectIMEI = collect;
    }

    /**
     * Keeps only the listener and ignores the dev key and context; the AppsFlyer SDK uses the dev
     * key to identify the app.
     */
    public synchronized void init(String devKey, AppsFlyerConversionListener listener, Context context) {
        conversionListener = listener;
    }

    /**
     * Only stored here; the AppsFlyer SDK attaches this id to the data it reports.
     */
    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized void start(Context context, String devKey) {
        final AppsFlyerConversionListener listener = conversionListener;
        final Map<String, Object> data = conversionData;
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (data != null) listener.onConversionDataSuccess(new HashMap<>(data));
            else listener.onConversionDataFail("no attribution data");
        });
    }

    /**
     * Only stored here; the AppsFlyer SDK uses it as the shortest gap between sessions it counts.
     */
    public void setMinTimeBetweenSessions(int seconds) {
        minTimeBetweenSessions = seconds;
    }

    /**
     * A fixed string, not an SDK version number as the AppsFlyer SDK returns.
     */
    public String getSdkVersion() {
        return "stand-in";
    }

    public synchronized void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
        validatorListener = listener;
    }

    public void validateAndLogInAppPurchase(Context context, String publicKey, String signature, String purchaseData,
                                            String price, String currency, Map<String, String> additionalParameters) {
        AppsFlyerInAppPurchaseValidatorListener listener;
        synchronized (this) {
            listener = validatorListener;
        }
        boolean valid;
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes("UTF-8"));
            valid = verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            valid = false;
        }
        if (valid) {
            Map<String, Object> values = new HashMap<>();
            values.put("af_revenue", price);
            values.put("af_currency", currency);
            logEvent(context, "af_purchase", values);
        }
        if (listener != null) {
            if (valid) listener.onValidateInApp();
            else listener.onValidateInAppFailure("signature does not match the public key");
        }
    }

    public synchronized void logEvent(Context context, String name, Map<String, Object> values) {
        events.add(new Pair<>(name, new HashMap<>(values)));
    }

    public synchronized List<Pair<String, Map<String, Object>>> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
