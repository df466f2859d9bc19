// Stand-in for Google Play Games' Videos API (screen capture). There is no capture service here:
// capture is reported as supported (setCaptureSupported changes it), the capture overlay is an
// Intent the app starts, and a test plays the overlay by setting its state, which the registered
// listener hears on the main thread.
package com.google.android.gms.games.video;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Videos {
    public static final int CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED = 3;
    public static final int CAPTURE_OVERLAY_STATE_DISMISSED = 4;
    public static final String ACTION_SHOW_CAPTURE_OVERLAY = "com.google.android.gms.games.SHOW_CAPTURE_OVERLAY";

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    private boolean captureSupported = true;
    private CaptureOverlayStateListener listener = null;

    public Videos() {
    }

    public synchronized boolean isCaptureSupported(GoogleApiClient client) {
        client.checkConnected();
        return captureSupported;
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        client.checkConnected();
        return new Intent(ACTION_SHOW_CAPTURE_OVERLAY);
    }

    public synchronized void registerCaptureOverlayStateChangedListener(GoogleApiClient client,
                                                                        CaptureOverlayStateListener listener) {
        client.checkConnected();
        this.listener = listener;
    }

    // Test hook: whether the device can capture.
    public synchronized void setCaptureSupported(boolean supported) {
        captureSupported = supported;
    }

    // Test hook: the overlay changes state (e.g. CAPTURE_OVERLAY_STATE_*).
    public synchronized void setCaptureOverlayState(final int state) {
        final CaptureOverlayStateListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onCaptureOverlayStateChanged(state);
            }
        });
    }
}
