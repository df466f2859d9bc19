// Stand-in for the Facebook SDK's AccessToken: the current user's token (set by the
// LoginManager stand-in on a local login), its permissions and expiry. Changing the
// current token tells every live AccessTokenTracker.
package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrent = null;
    static final List<AccessTokenTracker> sTrackers = new ArrayList<>();

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId,
                       Collection<String> permissions, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(
                permissions != null ? new HashSet<>(permissions) : new HashSet<String>());
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        synchronized (AccessToken.class) {
            return sCurrent;
        }
    }

    public static void setCurrentAccessToken(AccessToken token) {
        AccessToken old;
        List<AccessTokenTracker> trackers;
        synchronized (AccessToken.class) {
            old = sCurrent;
            sCurrent = token;
            trackers = new ArrayList<>(sTrackers);
        }
        // Calls trackers synchronously on the caller's thread and skips only a re-set of the same
        // object; the Facebook SDK compares with equals, caches the token and notifies through a
        // local broadcast.
        if (old == token) {
            return;
        }
        for (AccessTokenTracker tracker : trackers) {
            tracker.onCurrentAccessTokenChanged(old, token);
        }
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " user:" + userId + " app:" + applicationId
                + " permissions:" + permissions + " expires:" + expires + "}";
    }
}
