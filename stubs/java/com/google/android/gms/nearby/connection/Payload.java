// Stand-in for Nearby Connections' Payload: a payload of bytes.
package com.google.android.gms.nearby.connection;

public final class Payload {
    private final byte[] bytes;

    private Payload(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(bytes != null ? bytes.clone() : null);
    }

    public byte[] asBytes() {
        return bytes;
    }
}
