// Stand-in for Nearby Messages' Messages API. There are no radios or Nearby servers here: the
// other device is played by a test, which publishes and unpublishes messages (peerPublishes,
// peerUnpublishes; the app's subscribers find or lose them on the main thread) and reads what
// the app publishes (getPublished).
package com.google.android.gms.nearby.messages;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public final class Messages {
    private final List<Message> published = new ArrayList<>();
    private final List<MessageListener> subscribers = new ArrayList<>();
    private final List<Message> peerMessages = new ArrayList<>();

    public Messages() {
    }

    // ---- the app's side (the Nearby Messages API) ----

    public synchronized PendingResult<Status> publish(GoogleApiClient client, Message message, PublishOptions options) {
        client.checkConnected();
        if (!published.contains(message)) {
            published.add(message);
        }
        return success();
    }

    public synchronized PendingResult<Status> unpublish(GoogleApiClient client, Message message) {
        client.checkConnected();
        published.remove(message);
        return success();
    }

    /**
     * A subscription never expires here; Nearby ends it after the default strategy's TTL.
     */
    public synchronized PendingResult<Status> subscribe(GoogleApiClient client, final MessageListener listener) {
        client.checkConnected();
        if (!subscribers.contains(listener)) {
            subscribers.add(listener);
            for (final Message message : peerMessages) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFound(message);
                    }
                });
            }
        }
        return success();
    }

    public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, MessageListener listener) {
        client.checkConnected();
        subscribers.remove(listener);
        return success();
    }

    // ---- the other device's side, played by a test ----

    public synchronized void peerPublishes(final Message message) {
        if (peerMessages.contains(message)) {
            return;
        }
        peerMessages.add(message);
        for (final MessageListener listener : subscribers) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onFound(message);
                }
            });
        }
    }

    public synchronized void peerUnpublishes(final Message message) {
        if (!peerMessages.remove(message)) {
            return;
        }
        for (final MessageListener listener : subscribers) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLost(message);
                }
            });
        }
    }

    // The messages the app publishes now.
    public synchronized List<Message> getPublished() {
        return new ArrayList<>(published);
    }

    public synchronized boolean isSubscribed() {
        return !subscribers.isEmpty();
    }

    public synchronized void reset() {
        published.clear();
        subscribers.clear();
        peerMessages.clear();
    }

    private static PendingResult<Status> success() {
        return new PendingResult<>(new Status(NearbyMessagesStatusCodes.SUCCESS));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
