// Stand-in for AWS Mobile Analytics' session client (obfuscated names as called: a() = pauseSession,
// b() = resumeSession).
package com.amazonaws.mobileconnectors.amazonmobileanalytics;

public class SessionClient {
    private boolean paused;

    public synchronized void a() {
        paused = true;
    }

    public synchronized void b() {
        paused = false;
    }

    public synchronized boolean isPaused() {
        return paused;
    }
}
