// Stand-in for Twitter Kit's TwitterAuthClient. There is no Twitter sign-in here: authorize signs in a local
// user (setLocalUser; "local_user" by default), makes it the active session and answers on the main thread; a
// test can make the next sign-in cancelled.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    private static long sUserId = 1;
    private static String sUserName = "local_user";
    private static boolean sNextCancelled = false;

    // Test/run data: the local user a sign-in signs in.
    public static synchronized void setLocalUser(long userId, String userName) {
        sUserId = userId;
        sUserName = userName;
    }

    // Test hook: the user cancels the next sign-in.
    public static synchronized void setNextSignInCancelled(boolean cancelled) {
        sNextCancelled = cancelled;
    }

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final boolean cancelled;
        final TwitterSession session;
        synchronized (TwitterAuthClient.class) {
            cancelled = sNextCancelled;
            sNextCancelled = false;
            session = new TwitterSession(sUserId, sUserName);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    callback.failure(new TwitterException("Authorization failed, request was canceled."));
                } else {
                    TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                    callback.success(new Result<>(session, null));
                }
            }
        });
    }

    // The sign-in answers without an activity here, so no result is waited for.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
