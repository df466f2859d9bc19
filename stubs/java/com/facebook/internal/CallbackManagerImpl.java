// Stand-in for the Facebook SDK's CallbackManagerImpl: keeps one callback per request code and
// hands it the activity results that the login and dialog stand-ins deliver.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public enum RequestCodeOffset {
        Login,
        Share,
        Message,
        Like,
        GameRequest,
        GamingFriendFinder;

        public int toRequestCode() {
            return FacebookSdk.getCallbackRequestCodeOffset() + ordinal();
        }
    }

    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public synchronized void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback;
        synchronized (this) {
            callback = callbacks.get(requestCode);
        }
        // An unregistered request code gives false here; the SDK also tries its static callbacks.
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
