// Stand-in for the Facebook live streaming SDK's LiveStreamManager. There is no Facebook app or
// video service here: a started stream goes live at once with a local video id, can be paused,
// resumed and stopped, and reports each change to its config's callback on the main thread.
// A test can set the device's capability (0 = supported) and make the stream fail (reportError).
package com.facebook.livestreaming;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamManager {
    public static final int CAPABILITY_SUPPORTED = 0;

    private static LiveStreamManager sInstance = null;
    private static final AtomicInteger sVideoIds = new AtomicInteger();

    private int capability = CAPABILITY_SUPPORTED;
    private LiveStreamConfig config = null;
    private boolean live = false;
    private boolean paused = false;

    private LiveStreamManager() {
    }

    public static synchronized LiveStreamManager getInstance() {
        if (sInstance == null) {
            sInstance = new LiveStreamManager();
        }
        return sInstance;
    }

    // Test hook: what getLiveStreamCapability answers (0 = supported).
    public synchronized void setCapability(int capability) {
        this.capability = capability;
    }

    // Test hook: the stream fails with this error and stops.
    public synchronized void reportError(int code, String message) {
        if (config == null) {
            return;
        }
        final LiveStreamCallback callback = config.getCallback();
        final LiveStreamError error = new LiveStreamError(code, message);
        live = false;
        paused = false;
        config = null;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLiveStreamError(error);
            }
        });
    }

    public synchronized int getLiveStreamCapability(Activity activity) {
        return capability;
    }

    public synchronized boolean startLiveStreaming(Activity activity, LiveStreamConfig streamConfig) {
        if (capability != CAPABILITY_SUPPORTED || live || streamConfig == null) {
            return false;
        }
        config = streamConfig;
        live = true;
        paused = false;
        final LiveStreamCallback callback = streamConfig.getCallback();
        final String videoId = "local_video_" + sVideoIds.incrementAndGet();
        post(new Runnable() {
            @Override
            public void run() {
                callback.onVideoIdReceived(videoId);
                callback.onLiveStreamStatusChange(new LiveStreamStatus(LiveStreamStatus.LIVE, "Live"));
            }
        });
        return true;
    }

    public synchronized void pauseLiveStreaming(Activity activity) {
        if (live && !paused) {
            paused = true;
            status(LiveStreamStatus.PAUSED, "Paused");
        }
    }

    public synchronized void resumeLiveStreaming(Activity activity) {
        if (live && paused) {
            paused = false;
            status(LiveStreamStatus.LIVE, "Live");
        }
    }

    public synchronized void stopLiveStreaming(Activity activity) {
        if (live) {
            status(LiveStreamStatus.STOPPED, "Stopped");
            live = false;
            paused = false;
            config = null;
        }
    }

    public synchronized boolean isLive() {
        return live;
    }

    private void status(int code, String message) {
        final LiveStreamCallback callback = config.getCallback();
        final LiveStreamStatus status = new LiveStreamStatus(code, message);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLiveStreamStatusChange(status);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
