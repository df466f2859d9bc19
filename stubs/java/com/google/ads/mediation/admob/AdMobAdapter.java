// Stand-in for the AdMob mediation adapter class; the code only names it as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
