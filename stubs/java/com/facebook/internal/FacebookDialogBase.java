// Stand-in for the Facebook SDK's FacebookDialogBase, the base of the share, game request and
// friend finder dialogs. There is no Facebook app or web dialog here: show() keeps the content
// (getShownContents) and the "user" completes the dialog at once, unless a test set the next
// dialog to be cancelled. The result goes as an activity result through the CallbackManager
// given to registerCallback, on the main thread, to the registered FacebookCallback.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    private static final String TAG = "FacebookDialog";
    private static final String EXTRA_ERROR = "com.facebook.stand-in.error";
    private static final List<Object> sShown = new ArrayList<>();
    private static final AtomicInteger sIds = new AtomicInteger();
    private static boolean sNextCancelled = false;

    private final Activity activity;
    private final int requestCode;
    private CallbackManagerImpl callbackManager = null;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    // Test hook: the user cancels the next dialog shown.
    public static void setNextDialogCancelled(boolean cancelled) {
        synchronized (sShown) {
            sNextCancelled = cancelled;
        }
    }

    public static List<Object> getShownContents() {
        synchronized (sShown) {
            return new ArrayList<>(sShown);
        }
    }

    public static void clear() {
        synchronized (sShown) {
            sShown.clear();
            sNextCancelled = false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        // A manager that is not a CallbackManagerImpl fails here with a ClassCastException, while
        // the SDK's dialogs throw a FacebookException for an unexpected CallbackManager.
        this.callbackManager = (CallbackManagerImpl) callbackManager;
        this.callbackManager.registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(parseResult(data));
                }
                return true;
            }
        });
    }

    /**
     * The SDK opens the Facebook app or a web dialog and waits for the user; this stub records the
     * content and answers at once, posting the result to the main thread.
     */
    public void show(CONTENT content) {
        if (!canShowContent(content)) {
            Log.w(TAG, getClass().getSimpleName() + ": cannot show " + content);
            return;
        }
        final boolean cancelled;
        synchronized (sShown) {
            sShown.add(content);
            cancelled = sNextCancelled;
            sNextCancelled = false;
        }
        final Intent data = new Intent();
        final int resultCode = cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        if (!cancelled) {
            if (needsLogin() && AccessToken.getCurrentAccessToken() == null) {
                data.putExtra(EXTRA_ERROR, "The dialog needs a logged-in user");
            } else {
                putResult(content, data);
            }
        }
        final CallbackManagerImpl manager = callbackManager;
        if (manager == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                manager.onActivityResult(requestCode, resultCode, data);
            }
        });
    }

    protected Activity getActivity() {
        return activity;
    }

    protected static String newId(String kind) {
        return "local_" + kind + "_" + sIds.incrementAndGet();
    }

    protected boolean canShowContent(CONTENT content) {
        return true;
    }

    protected boolean needsLogin() {
        return false;
    }

    protected abstract void putResult(CONTENT content, Intent data);

    protected abstract RESULT parseResult(Intent data);
}
