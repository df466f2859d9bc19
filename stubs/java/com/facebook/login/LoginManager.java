// Stand-in for the Facebook SDK's LoginManager. There is no Facebook login here: a login
// succeeds for a local user (setLocalUser; "local_user" by default) with a locally made
// token that holds the permissions asked for so far, valid for 60 days. It sets the current
// AccessToken and Profile and answers, as an activity result through the registered
// CallbackManager on the main thread. A test can make the next login cancelled.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class LoginManager {
    private static final String EXTRA_PERMISSIONS = "com.facebook.stand-in.permissions";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static LoginManager sInstance = null;

    private static String sUserId = "local_user";
    private static String sUserName = "Local User";
    private static boolean sNextCancelled = false;

    private CallbackManagerImpl callbackManager = null;
    private FacebookCallback<LoginResult> callback = null;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    // Test/run data: the local user a login signs in.
    public static synchronized void setLocalUser(String userId, String name) {
        sUserId = userId;
        sUserName = name;
    }

    // Test hook: the user cancels the next login.
    public static synchronized void setNextLoginCancelled(boolean cancelled) {
        sNextCancelled = cancelled;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callback = callback;
        this.callbackManager.registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return onLoginResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * The activity is ignored and no login screen appears: unless the next login was set to be
     * cancelled, a local user is signed in at once with a locally made token.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    /**
     * Read and publish logins take the same path here, while the SDK checks that each permission
     * is of the asked kind and throws a FacebookException otherwise.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Collection<String> permissions) {
        final boolean cancelled;
        synchronized (LoginManager.class) {
            cancelled = sNextCancelled;
            sNextCancelled = false;
        }
        final int resultCode = cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        final Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? new ArrayList<>(permissions) : new ArrayList<String>());
        final CallbackManagerImpl manager = callbackManager;
        final FacebookCallback<LoginResult> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (manager != null) {
                    manager.onActivityResult(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                            resultCode, data);
                } else {
                    onLoginResult(resultCode, data, cb);
                }
            }
        });
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> cb) {
        if (resultCode != Activity.RESULT_OK) {
            if (cb != null) {
                cb.onCancel();
            }
            return true;
        }
        String userId;
        String userName;
        synchronized (LoginManager.class) {
            userId = sUserId;
            userName = sUserName;
        }
        ArrayList<String> asked = data != null ? data.getStringArrayListExtra(EXTRA_PERMISSIONS) : null;
        Set<String> granted = new HashSet<>();
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null) {
            granted.addAll(current.getPermissions());
        }
        Set<String> recentlyGranted = new HashSet<>();
        if (asked != null) {
            for (String permission : asked) {
                String p = permission.trim();
                if (!p.isEmpty() && granted.add(p)) {
                    recentlyGranted.add(p);
                }
            }
        }
        AccessToken token = new AccessToken("local-" + UUID.randomUUID().toString().replace("-", ""),
                FacebookSdk.getApplicationId(), userId, granted,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(userId, userName));
        if (cb != null) {
            cb.onSuccess(new LoginResult(token, recentlyGranted));
        }
        return true;
    }
}
