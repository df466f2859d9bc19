// Stand-in for Google Play Games' Players API: the current player is the local one (see Games).
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Players {
    Players() {
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        client.checkConnected();
        return Games.localPlayer(client);
    }
}
