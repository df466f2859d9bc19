// Stand-in for Vungle's AdMob mediation adapter class; the code only names it as the key of network extras.
package com.vungle.mediation;

public final class VungleAdapter {
}
