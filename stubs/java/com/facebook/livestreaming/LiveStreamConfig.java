// Stand-in for the Facebook live streaming SDK's LiveStreamConfig: the callback of a stream.
package com.facebook.livestreaming;

public class LiveStreamConfig {
    private final LiveStreamCallback callback;

    public LiveStreamConfig(LiveStreamCallback callback) {
        this.callback = callback;
    }

    LiveStreamCallback getCallback() {
        return callback;
    }
}
