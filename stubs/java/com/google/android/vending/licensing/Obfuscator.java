// Stand-in for the Play Licensing Library's Obfuscator: what a policy stores its data with.
// The stand-in policy stores no licence data, so nothing is obfuscated.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
