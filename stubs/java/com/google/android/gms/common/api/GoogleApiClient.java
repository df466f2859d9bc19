// Stand-in for Google Play services' GoogleApiClient. There is no Play services app here: a
// connection is made locally and reported to the ConnectionCallbacks on the main thread, as
// the service would; a test can make the next connect() fail with a ConnectionResult.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private static ConnectionResult sNextFailure = null;

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        /**
         * Nothing in this stub ever calls onConnectionSuspended, because no connection here is
         * lost on its own; Play services calls it when the client's service connection is
         * interrupted.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private boolean connected = false;
    private int attempt = 0;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = new ArrayList<>(builder.apis);
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
    }

    // Test hook: the next connect() of any client fails with this result.
    public static synchronized void failNextConnect(ConnectionResult result) {
        sNextFailure = result;
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public void connect() {
        final ConnectionResult failure;
        final int thisAttempt;
        synchronized (GoogleApiClient.class) {
            failure = sNextFailure;
            sNextFailure = null;
        }
        synchronized (this) {
            if (connected) {
                return;
            }
            // Calling connect() again while an earlier attempt is still pending starts a new
            // attempt here. The earlier post is dropped, along with any failure it took from
            // failNextConnect. Play services does nothing on connect() while it is already
            // connecting.
            thisAttempt = ++attempt;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (thisAttempt != attempt) {
                        return;
                    }
                    connected = failure == null;
                }
                if (failure != null) {
                    for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                        listener.onConnectionFailed(failure);
                    }
                } else {
                    for (ConnectionCallbacks callbacks : new ArrayList<>(connectionCallbacks)) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public synchronized void disconnect() {
        connected = false;
        attempt++;
    }

    // As Play services does, calls through a client need it connected.
    public void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    @Override
    public String toString() {
        return "GoogleApiClient{apis=" + apis + ", connected=" + connected + "}";
    }
}
