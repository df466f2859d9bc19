// Stand-in for AWS Cognito's caching credentials provider: the identity id Cognito would assign
// is made once and cached in the app's preferences, as the real provider caches it.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class CognitoCachingCredentialsProvider {
    private final SharedPreferences prefs;
    private final String poolId;

    public CognitoCachingCredentialsProvider(Context context, String poolId) {
        this.prefs = context.getSharedPreferences("com.amazonaws.android.auth", Context.MODE_PRIVATE);
        this.poolId = poolId;
    }

    public synchronized String getIdentityId() {
        String id = prefs.getString(poolId + ".identityId", null);
        if (id == null) {
            id = poolId.split(":")[0] + ":" + UUID.randomUUID();
            prefs.edit().putString(poolId + ".identityId", id).commit();
        }
        return id;
    }
}
