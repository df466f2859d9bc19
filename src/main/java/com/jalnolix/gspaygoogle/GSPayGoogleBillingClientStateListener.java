/*
 * Keeps the billing client connected for GSPayGoogle and mirrors its readiness in a flag. Start
 * tries to connect at once; if no attempt began, it falls back to a loop that retries every 5
 * seconds. The client reports back through onBillingSetupFinished and
 * onBillingServiceDisconnected, which update the flag and restart that loop. Every readiness
 * change goes through ReadySet, which also posts GSPayGoogle.OnReadinessChanged through
 * GSUIThreadRunnable. mReconnectScheduled stops the two callbacks from running more than one retry
 * loop at a time.
 */
package com.jalnolix.gspaygoogle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.jalnolix.gsservices.utils.GSAsync;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUIThreadRunnable;

import java.util.concurrent.atomic.AtomicBoolean;

class GSPayGoogleBillingClientStateListener implements BillingClientStateListener {
    private final GSPayGoogle mBillingGoogle;

    /**
     * Our own readiness flag; TryStartConnection corrects it whenever it disagrees with the
     * client's isReady.
     */
    private AtomicBoolean mConnected = new AtomicBoolean(false);
    /**
     * True while a retry loop started by a callback is running; the callbacks set it with
     * compareAndSet and the loop clears it when it succeeds.
     */
    private AtomicBoolean mReconnectScheduled = new AtomicBoolean(false);

    /**
     * Last failure description returned by GetDisconnectReason, replaced on every setup result.
     */
    private String mDisconnectReason = "Initial state";

    GSPayGoogleBillingClientStateListener(GSPayGoogle billingGoogle) {
        GSLogger.d("GSPayGoogle [billing client state listener]: created");
        mBillingGoogle = billingGoogle;
    }

    void Start() {
        UpdateConnection();
    }
    /**
     * Ends the connection only when the client reports ready. The flag is not changed here, and
     * the next TryStartConnection brings it back in line.
     */
    void Stop() {
        if(ReadyGetActual()){
            GSLogger.d("GSPayGoogle [billing client state listener]: Stop: end connection");
            mBillingGoogle.mBillingClient.endConnection();
        }
    }

    /**
     * TryStartConnection returns false both when the client is already ready and when
     * startConnection throws, and either way the async loop takes over. In the ready case the loop
     * stops after one attempt, because ReadyGet is true by then.
     */
    private void UpdateConnection() {
        GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnection");
        // if the connection was not started here, keep trying in the background
        if (TryStartConnection() == false) {
            UpdateConnectionAsync();
        }
    }

    private void UpdateConnectionAsync() {
        UpdateConnectionAsync(0);
    }

    /**
     * Blocks whatever thread GSAsync runs it on: it sleeps for delay ms, then each round posts an
     * attempt through GSUIThreadRunnable and waits on waitingTryStart until that attempt stores
     * its outcome in haveStarted and notifies. Success ends the loop and clears
     * mReconnectScheduled; otherwise it sleeps 5 seconds and tries again, with no limit on rounds.
     */
    private void UpdateConnectionAsync(long delay) {
        GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync");
        new GSAsync(() -> {
            final long threadId = Thread.currentThread().getId();
            GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: entered (thread: " + threadId + ")");

            if (delay > 0) {
                try {
                    GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: delay before start: " + delay + " (thread: " + threadId + ")");
                    Thread.sleep(delay);
                } catch (Exception e) {
                    GSLogger.w("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: exception during delay: " +
                            e.getMessage() + " (" + e.toString() + ")");
                }
            }
            AtomicBoolean haveStarted = new AtomicBoolean(false);
            final Object waitingTryStart = new Object();
            GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: after delay (thread: " + threadId + ")");

            for (;;) {
                GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: run new attempt (thread: " + threadId + ")");
                new GSUIThreadRunnable(() -> {
                    // A ready flag counts as success, so an attempt never starts a second
                    // connection.
                    boolean connectionStarted = ReadyGet();
                    if (connectionStarted) {
                        GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: already ready, skip connection attempt! (from thread: " + threadId + ")");
                    } else {
                        GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: not ready, let's try to start connection (from thread: " + threadId + ")");
                        connectionStarted = TryStartConnection();
                    }

                    // Storing the result and notifying under the same lock the waiter holds passes
                    // the outcome back to the looping thread.
                    synchronized (waitingTryStart) {
                        GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: notify waiter about start: " + connectionStarted + " (from thread: " + threadId + ")");
                        haveStarted.set(connectionStarted);
                        waitingTryStart.notify();
                    }
                });
                try {
                    synchronized (waitingTryStart) {
                        GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: wait for notification (thread: " + threadId + ")");
                        waitingTryStart.wait();
                    }
                } catch (Exception e) {
                    GSLogger.w("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: exception during waiting for try start: " +
                            e.getMessage() + " (" + e.toString() + ")");
                }
                GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: notification received: " + haveStarted.get() + " (thread: " + threadId + ")");
                if (haveStarted.get()) {
                    mReconnectScheduled.set(false);
                    break;
                }
                GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: before waiting, (thread: " + threadId + ")");

                try {
                    GSLogger.d("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: waiting 5 seconds before new attempt to start connection... (thread: " + threadId + ")");
                    Thread.sleep(5000);
                } catch (Exception e) {
                    GSLogger.w("GSPayGoogle [billing client state listener]: UpdateConnectionAsync: exception during waiting: " + e.getMessage() + " (" + e.toString() + ")");
                }
            }
        });
    }

    /**
     * Returns true only when startConnection was called and did not throw; whether the connection
     * worked is reported later in onBillingSetupFinished.
     */
    private boolean TryStartConnection() {
        GSLogger.d("GSPayGoogle [billing client state listener]: TryStartConnection...");
        boolean haveStarted = false;

        boolean actualReady = ReadyGetActual();
        boolean flagReady = ReadyGet();
        if (actualReady != flagReady) {
            GSLogger.w("GSPayGoogle [billing client state listener]: TryStartConnection: actual readiness (" + actualReady + ") != our flag  (" + flagReady
                    + "), let's force flag");
            ReadySet(actualReady);
        }

        if (actualReady == false) {
            try {
                mBillingGoogle.mBillingClient.startConnection(this);
                haveStarted = true;
            } catch (Exception e) {
                GSLogger.d("GSPayGoogle [billing client state listener]: TryStartConnection: exception during attempt to start: " + e.getMessage());
            }
        }

        GSLogger.d("GSPayGoogle [billing client state listener]: TryStartConnection: started = " + haveStarted);
        return haveStarted;
    }

    /**
     * OK marks the client ready. Any other code records its description and, unless a retry loop
     * is already pending, clears readiness and starts one after 5000 ms.
     */
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        GSLogger.d("GSPayGoogle [billing client state listener]: onBillingSetupFinished: " + mBillingGoogle.GetResultDesc(result));
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mDisconnectReason = "Empty (it is connected)";
            ReadySet(true);
            GSLogger.d("GSPayGoogle [billing client state listener]: onBillingSetupFinished: connected");
        } else {
            // try again later

            mDisconnectReason = mBillingGoogle.GetResultDesc(result);

            if (mReconnectScheduled.compareAndSet(false, true)) {
                ReadySet(false);
                UpdateConnectionAsync(5000);
            }
        }
    }

    /**
     * compareAndSet lets only the first of overlapping disconnect or failure callbacks schedule a
     * retry, and later ones are ignored until the loop succeeds.
     */
    @Override
    public void onBillingServiceDisconnected() {
        if (mReconnectScheduled.compareAndSet(false, true)) {
            GSLogger.d("GSPayGoogle [billing client state listener]: onBillingServiceDisconnected");
            ReadySet(false);
            UpdateConnectionAsync(5000);
        }
    }

    /**
     * The log shows the old value before it is replaced, and GSPayGoogle is notified on every
     * call, even when the value stays the same.
     */
    void ReadySet(boolean isReady) {
        GSLogger.d("GSPayGoogle [billing client state listener]: ReadySet: " + mConnected + " -> " + isReady);
        mConnected.set(isReady);
        new GSUIThreadRunnable(mBillingGoogle::OnReadinessChanged);
    }
    boolean ReadyGet() {
        return mConnected.get();
    }
    private boolean ReadyGetActual() {
        return mBillingGoogle.mBillingClient.isReady();
    }
    String GetDisconnectReason() {
        return mDisconnectReason;
    }
}
