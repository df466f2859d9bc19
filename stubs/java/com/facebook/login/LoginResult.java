// Stand-in for the Facebook SDK's LoginResult: what a successful local login produced.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

/**
 * Unlike the SDK's LoginResult, this has no getters.
 */
public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;

    LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
    }

    @Override
    public String toString() {
        return "{LoginResult token:" + accessToken + " granted:" + recentlyGrantedPermissions + "}";
    }
}
