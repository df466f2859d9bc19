// Stand-in for Vungle's AdMob adapter VungleConsent: the GDPR consent status passed to Vungle.
package com.vungle.mediation;

import com.vungle.warren.Vungle;

public class VungleConsent {
    private static Vungle.Consent consent;
    private static String messageVersion;

    public static void updateConsentStatus(Vungle.Consent status, String version) {
        consent = status;
        messageVersion = version;
    }

    public static Vungle.Consent getCurrentVungleConsent() {
        return consent;
    }

    public static String getCurrentVungleConsentMessageVersion() {
        return messageVersion;
    }
}
