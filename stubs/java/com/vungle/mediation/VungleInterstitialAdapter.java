// Stand-in for Vungle's AdMob interstitial mediation adapter class; named only as the key of network extras.
package com.vungle.mediation;

public final class VungleInterstitialAdapter {
}
