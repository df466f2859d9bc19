// Stand-in for Google Play services' Nearby entry point: the names of the Nearby Connections and
// Nearby Messages APIs and their (local) implementations.
package com.google.android.gms.nearby;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.messages.Messages;

public final class Nearby {
    public static final Api CONNECTIONS_API = new Api("Nearby.CONNECTIONS_API");
    public static final Api MESSAGES_API = new Api("Nearby.MESSAGES_API");
    public static final Connections Connections = new Connections();
    public static final Messages Messages = new Messages();

    private Nearby() {
    }
}
