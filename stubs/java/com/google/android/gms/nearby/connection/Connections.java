// Stand-in for Nearby Connections' Connections API. There are no radios here: the other device
// is played by a test through the peer* methods (announce an endpoint to a discovery, lose it,
// ask for a connection, accept or reject one, send a payload, disconnect), and the test reads
// what the app advertised and sent (getAdvertisingName, getPayloadsSentTo). A connection is
// made when both sides accepted it. Results and callbacks come on the main thread.
package com.google.android.gms.nearby.connection;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Connections {
    public interface StartAdvertisingResult extends Result {
    }

    private static final class Peer {
        final String name;
        final String serviceId;

        Peer(String name, String serviceId) {
            this.name = name;
            this.serviceId = serviceId;
        }
    }

    private static final class Link {
        final ConnectionLifecycleCallback lifecycle;
        PayloadCallback payloads = null;
        boolean appAccepted = false;
        boolean peerAccepted = false;
        boolean connected = false;

        Link(ConnectionLifecycleCallback lifecycle) {
            this.lifecycle = lifecycle;
        }
    }

    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, List<byte[]>> sent = new HashMap<>();
    private String advertisingName = null;
    private String advertisingServiceId = null;
    private ConnectionLifecycleCallback advertisingCallback = null;
    private String discoveryServiceId = null;
    private EndpointDiscoveryCallback discoveryCallback = null;

    public Connections() {
    }

    // ---- the app's side (the Nearby Connections API) ----

    public synchronized PendingResult<StartAdvertisingResult> startAdvertising(GoogleApiClient client, String name,
            String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        // The options are never read. No advertising or discovery strategy limits how many
        // endpoints connect here, unlike Nearby Connections.
        client.checkConnected();
        final Status status;
        if (advertisingServiceId != null) {
            status = status(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING);
        } else {
            advertisingName = name;
            advertisingServiceId = serviceId;
            advertisingCallback = callback;
            status = status(ConnectionsStatusCodes.STATUS_OK);
        }
        return new PendingResult<StartAdvertisingResult>(new StartAdvertisingResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public synchronized void stopAdvertising(GoogleApiClient client) {
        client.checkConnected();
        advertisingName = null;
        advertisingServiceId = null;
        advertisingCallback = null;
    }

    public synchronized PendingResult<Status> startDiscovery(GoogleApiClient client, String serviceId,
            final EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        client.checkConnected();
        if (discoveryServiceId != null) {
            return result(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING);
        }
        discoveryServiceId = serviceId;
        discoveryCallback = callback;
        for (final Map.Entry<String, Peer> peer : peers.entrySet()) {
            if (serviceId.equals(peer.getValue().serviceId)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEndpointFound(peer.getKey(), new DiscoveredEndpointInfo(peer.getValue().name));
                    }
                });
            }
        }
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public synchronized void stopDiscovery(GoogleApiClient client) {
        client.checkConnected();
        discoveryServiceId = null;
        discoveryCallback = null;
    }

    public synchronized PendingResult<Status> requestConnection(GoogleApiClient client, String name,
            final String endpointId, final ConnectionLifecycleCallback callback) {
        client.checkConnected();
        final Peer peer = peers.get(endpointId);
        if (peer == null) {
            return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        Link link = links.get(endpointId);
        if (link != null && link.connected) {
            return result(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
        }
        links.put(endpointId, new Link(callback));
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionInitiated(endpointId, new ConnectionInfo(peer.name));
            }
        });
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public synchronized PendingResult<Status> acceptConnection(GoogleApiClient client, String endpointId,
            PayloadCallback payloadCallback) {
        client.checkConnected();
        Link link = links.get(endpointId);
        if (link == null) {
            return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        if (link.connected) {
            return result(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
        }
        link.appAccepted = true;
        link.payloads = payloadCallback;
        connectIfBothAccepted(endpointId, link);
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public synchronized PendingResult<Status> rejectConnection(GoogleApiClient client, String endpointId) {
        client.checkConnected();
        Link link = links.get(endpointId);
        if (link == null || link.connected) {
            return result(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
        }
        links.remove(endpointId);
        resolve(endpointId, link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        return result(ConnectionsStatusCodes.STATUS_OK);
    }

    public synchronized PendingResult<Status> sendPayload(GoogleApiClient client, List<String> endpointIds,
            Payload payload) {
        client.checkConnected();
        boolean allConnected = true;
        for (String endpointId : endpointIds) {
            Link link = links.get(endpointId);
            if (link == null || !link.connected) {
                allConnected = false;
                continue;
            }
            List<byte[]> list = sent.get(endpointId);
            if (list == null) {
                list = new ArrayList<>();
                sent.put(endpointId, list);
            }
            // Nothing here reports payload transfer progress to the app's PayloadCallback, for
            // sent or received payloads. Nearby Connections reports progress for both.
            list.add(payload.asBytes());
        }
        return result(allConnected ? ConnectionsStatusCodes.STATUS_OK
                : ConnectionsStatusCodes.STATUS_NOT_CONNECTED_TO_ENDPOINT);
    }

    // ---- the other device's side, played by a test ----

    // The other device advertises: a running discovery for the same service finds it.
    public synchronized void peerFound(final String endpointId, final String endpointName, String serviceId) {
        peers.put(endpointId, new Peer(endpointName, serviceId));
        final EndpointDiscoveryCallback callback = discoveryCallback;
        if (callback != null && serviceId.equals(discoveryServiceId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onEndpointFound(endpointId, new DiscoveredEndpointInfo(endpointName));
                }
            });
        }
    }

    // The other device stops advertising or goes out of range.
    public synchronized void peerLost(final String endpointId) {
        Peer peer = peers.remove(endpointId);
        final EndpointDiscoveryCallback callback = discoveryCallback;
        if (peer != null && callback != null && peer.serviceId.equals(discoveryServiceId)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onEndpointLost(endpointId);
                }
            });
        }
    }

    // The other device asks the advertising app for a connection; false if the app is not advertising.
    public synchronized boolean peerRequestsConnection(final String endpointId, final String endpointName) {
        final ConnectionLifecycleCallback callback = advertisingCallback;
        if (callback == null) {
            return false;
        }
        peers.put(endpointId, new Peer(endpointName, advertisingServiceId));
        links.put(endpointId, new Link(callback));
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionInitiated(endpointId, new ConnectionInfo(endpointName));
            }
        });
        return true;
    }

    // The other device accepts the pending connection; false if there is none.
    public synchronized boolean peerAcceptsConnection(String endpointId) {
        Link link = links.get(endpointId);
        if (link == null || link.connected) {
            return false;
        }
        link.peerAccepted = true;
        connectIfBothAccepted(endpointId, link);
        return true;
    }

    // The other device rejects the pending connection; false if there is none.
    public synchronized boolean peerRejectsConnection(String endpointId) {
        Link link = links.get(endpointId);
        if (link == null || link.connected) {
            return false;
        }
        links.remove(endpointId);
        resolve(endpointId, link, ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
        return true;
    }

    // The other device sends bytes over the connection; false if not connected.
    public synchronized boolean peerSendsPayload(final String endpointId, byte[] bytes) {
        Link link = links.get(endpointId);
        if (link == null || !link.connected || link.payloads == null) {
            return false;
        }
        final PayloadCallback callback = link.payloads;
        final Payload payload = Payload.fromBytes(bytes);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onPayloadReceived(endpointId, payload);
            }
        });
        return true;
    }

    // The other device ends the connection; false if not connected.
    public synchronized boolean peerDisconnects(final String endpointId) {
        final Link link = links.get(endpointId);
        if (link == null || !link.connected) {
            return false;
        }
        links.remove(endpointId);
        post(new Runnable() {
            @Override
            public void run() {
                link.lifecycle.onDisconnected(endpointId);
            }
        });
        return true;
    }

    // The name the app advertises under, or null when it is not advertising.
    public synchronized String getAdvertisingName() {
        return advertisingName;
    }

    public synchronized boolean isDiscovering() {
        return discoveryServiceId != null;
    }

    // The payloads the app sent to an endpoint, oldest first.
    public synchronized List<byte[]> getPayloadsSentTo(String endpointId) {
        List<byte[]> list = sent.get(endpointId);
        return list != null ? new ArrayList<>(list) : new ArrayList<byte[]>();
    }

    public synchronized void reset() {
        peers.clear();
        links.clear();
        sent.clear();
        advertisingName = null;
        advertisingServiceId = null;
        advertisingCallback = null;
        discoveryServiceId = null;
        discoveryCallback = null;
    }

    private void connectIfBothAccepted(String endpointId, Link link) {
        if (link.appAccepted && link.peerAccepted && !link.connected) {
            link.connected = true;
            resolve(endpointId, link, ConnectionsStatusCodes.STATUS_OK);
        }
    }

    private static void resolve(final String endpointId, final Link link, int statusCode) {
        final ConnectionResolution resolution = new ConnectionResolution(status(statusCode));
        post(new Runnable() {
            @Override
            public void run() {
                link.lifecycle.onConnectionResult(endpointId, resolution);
            }
        });
    }

    private static Status status(int statusCode) {
        return new Status(statusCode, statusCode == ConnectionsStatusCodes.STATUS_OK
                ? null : ConnectionsStatusCodes.getStatusCodeString(statusCode));
    }

    private static PendingResult<Status> result(int statusCode) {
        return new PendingResult<>(status(statusCode));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
