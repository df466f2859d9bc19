// Stand-in for Nearby Connections' PayloadTransferUpdate: a type in PayloadCallback's signature.
// Byte payloads arrive whole here, so the stand-in sends no transfer updates.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    private PayloadTransferUpdate() {
    }
}
