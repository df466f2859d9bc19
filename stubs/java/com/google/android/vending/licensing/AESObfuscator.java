// Stand-in for the Play Licensing Library's AESObfuscator: keeps its salt, package and device id.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt != null ? salt.clone() : new byte[0];
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
