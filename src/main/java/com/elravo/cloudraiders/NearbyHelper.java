/*
 * Wraps a Google Play services GoogleApiClient that bundles Nearby Connections, Nearby Messages
 * and the location settings API, and turns each asynchronous result into a call on a single
 * NearbyHelperListener. setup() must run first to build the client and the message listener, then
 * connect(); a successful connection reaches onConnected, which moves the helper to the ready
 * state. Advertising and discovery first check runtime permissions and the location setting, and
 * may detour through a system dialog; the hosting activity must forward onRequestPermissionsResult
 * and onActivityResult here, and stored argument fields let the interrupted call be replayed
 * afterwards. Publish-and-subscribe allows one message at a time, tracked by two fields, and
 * onStop unpublishes before disconnecting.
 */
package com.elravo.cloudraiders;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.NearbyMessagesStatusCodes;
import com.google.android.gms.nearby.messages.PublishOptions;
import com.google.android.gms.nearby.messages.Strategy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The class registers itself as the client's connection callbacks, so connect() results arrive in
 * onConnected, onConnectionSuspended and onConnectionFailed. Every outcome is reported only
 * through mListener; while mListener is null, each result is logged at most and then dropped.
 */
@SuppressWarnings("unused")
class NearbyHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Shared log tag for debugLog, logWarn and logError.
     */
    static final String TAG = "NearbyHelper";
    private final String NEARBYHELPER_SHARED_PREFS = "NEARBYHELPER_SHARED_PREFS";

    /**
     * Built once by setup() and reused on later setup calls. Apart from connect, disconnect,
     * isSignedIn and onStop, the methods use it without a null check, so setup() has to come
     * before any of them.
     */
    private GoogleApiClient mGoogleApiClient = null;

    // Current local state
    private int mState = STATE_IDLE;

    // Enumeration of our local states
    private static final int STATE_IDLE = 1023;
    /**
     * mState moves as follows: to READY after connecting, to ADVERTISING, DISCOVERING or CONNECTED
     * when those operations succeed, back to READY on disconnect or most Nearby failures, and to
     * IDLE when sign-in fails or the client is suspended.
     */
    private static final int STATE_READY = 1024;
    private static final int STATE_ADVERTISING = 1025;
    private static final int STATE_DISCOVERING = 1026;
    private static final int STATE_CONNECTED = 1027;

    /**
     * Lets lint restrict annotated ints to the five state constants; CLASS retention keeps the
     * annotation out of runtime reflection.
     */
    @Retention(RetentionPolicy.CLASS)
    @IntDef({STATE_IDLE, STATE_READY, STATE_ADVERTISING, STATE_DISCOVERING, STATE_CONNECTED})
    public @interface NearbyConnectionState {
    }

    /**
     * Replaced by onStart and set to null by onStop. Permission requests and resolution dialogs
     * are launched on this activity, so their results come back through that activity's callbacks.
     */
    private Activity mActivity = null;
    private Context mAppContext = null;

    /**
     * These keep publishAndSubscribe's arguments so onActivityResult can retry the same publish
     * after the user opts in. stringToPublish is cleared once publishing succeeds, so a later
     * opt-in result cannot republish.
     */
    private String stringToPublish = null;
    private boolean publishInEarshot = false;
    /**
     * messageToPublish is non-null while a publish is pending or waiting on an opt-in dialog.
     * publishedMessage is non-null from a successful publish until it is unpublished. While either
     * one is set, publishAndSubscribe refuses new messages.
     */
    private Message messageToPublish = null;
    private Message publishedMessage = null;
    /**
     * Created once in setup(). The same instance is given to subscribe and to unsubscribe, so both
     * calls refer to one subscription.
     */
    private MessageListener messageListener = null;

    /**
     * These record the last startAdvertising and startDiscovery arguments, so a replay after a
     * permission or location prompt reuses them.
     */
    private long timeoutToAdvertise = 0;
    private String nameToAdvertise = "";
    private long timeoutToDiscover = 0;

    /**
     * Only debugLog checks this flag; logWarn and logError always write to the log.
     */
    private boolean mDebugLog = false;

    /**
     * The sign-in callbacks follow the GoogleApiClient connection. The advertising, discovery,
     * endpoint and message callbacks follow Nearby Connections. The publish/subscribe and
     * found/lost callbacks follow Nearby Messages. Each failure callback receives a readable
     * reason string.
     */
    public interface NearbyHelperListener {
        void onSignInSuccess();

        void onSignInFailed(String reason);

        void onSignInSuspended();

        void onSignOut();

        void onStartAdvertisingSuccess();

        void onStartAdvertisingFailure(String reason);

        void onEndpointFound(String endpointId, String endpointName);

        void onEndpointLost(String endpointId);

        /**
         * In this class, payload is always the fixed text "no payload available".
         */
        void onEndpointConnectRequest(String endpointId, String endpointName, String payload);

        /**
         * In this class, payload is always the fixed text "no payload available".
         */
        void onEndpointConnectSuccess(String payload);

        void onEndpointConnectFailure(String reason);

        void onEndpointDisconnect(String endpointId);

        void onDiscoverySuccess();

        void onDiscoveryFailure(String reason);

        void onEndpointConnectRequestSuccess();

        void onEndpointConnectRequestFailure(String reason);

        /**
         * payloadJson holds the received bytes decoded with the platform default charset, or the
         * literal text "null" when the payload carries no bytes.
         */
        void onMessageReceived(String endpointId, String payloadJson);

        void onPublishAndSubscribeSuccess();

        void onPublishAndSubscribeFailure(String reason);

        /**
         * msg is the message body extracted by NearbyMessage.fromNearbyMessage, not the raw
         * message content.
         */
        void onFoundMessage(String msg);

        void onLostMessage(String msg);
    }

    private NearbyHelperListener mListener = null;

    /**
     * The constructor only stores the activity and its application context; no client exists until
     * setup() is called.
     */
    public NearbyHelper(Activity activity) {
        mActivity = activity;
        mAppContext = activity.getApplicationContext();
    }

    /**
     * Each call replaces the listener, but the client and message listener are built only on the
     * first call. Calling setup again therefore keeps any existing connection and subscription.
     */
    public void setup(NearbyHelperListener listener) {
        debugLog("setup");
        mListener = listener;
        if (mGoogleApiClient == null) {
            // LocationServices is added alongside the two Nearby APIs because checkLocation
            // queries the location settings through this same client.
            mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Nearby.CONNECTIONS_API)
                    .addApi(Nearby.MESSAGES_API)
                    .addApi(LocationServices.API)
                    .build();
        }
        if (messageListener == null) {
            // The message listener forwards found and lost messages to mListener, converting each
            // one through NearbyMessage first.
            messageListener = new MessageListener() {
                @Override
                public void onFound(final Message message) {
                    debugLog("subscribe:onFound: " + message);
                    // The raw content is decoded with the platform default charset, and only for
                    // logging.
                    debugLog("subscribe:onFound: " + new String(message.getContent()));
                    debugLog("subscribe:onFound: " + message.getNamespace() + "/" + message.getType());
                    // Any exception raised while converting the message is caught and logged. A
                    // message NearbyMessage cannot convert is dropped instead of being thrown back
                    // into the Nearby callback.
                    try {
                        if (mListener != null) {
                            mListener.onFoundMessage(NearbyMessage.fromNearbyMessage(message).getMessageBody());
                        }
                    } catch (Exception e) {
                        debugLog("subscribe:onFound: Failed to handle message");
                    }
                }

                @Override
                public void onLost(final Message message) {
                    debugLog("subscribe:onLost: " + message);
                    debugLog("subscribe:onLost: " + new String(message.getContent()));
                    debugLog("subscribe:onLost: " + message.getNamespace() + "/" + message.getType());
                    try {
                        if (mListener != null) {
                            mListener.onLostMessage(NearbyMessage.fromNearbyMessage(message).getMessageBody());
                        }
                    } catch (Exception e) {
                        debugLog("subscribe:onLost: Failed to handle message");
                    }
                }
            };
        }
    }

    /**
     * If the client is already connected, this calls onConnected directly, so the listener still
     * gets onSignInSuccess and mState returns to READY. Otherwise the result arrives
     * asynchronously through one of the connection callbacks. It throws if setup() has not run.
     */
    public void connect() {
        if (mGoogleApiClient == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        if (!mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        } else {
            onConnected(null);
        }
    }

    /**
     * bundle is null when connect() calls this directly for a client that is already connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        debugLog("onConnected");
        mState = STATE_READY;
        if (mListener != null) {
            mListener.onSignInSuccess();
        }
    }

    /**
     * This asks the client to reconnect right away. If the reconnect succeeds, onConnected fires
     * again and reports another onSignInSuccess after this onSignInSuspended.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        debugLog("onConnectionSuspended: " + cause);
        mState = STATE_IDLE;
        mGoogleApiClient.reconnect();
        if (mListener != null) {
            mListener.onSignInSuspended();
        }
    }

    /**
     * Only APP_NOT_OPTED_IN with an available resolution opens a dialog. Its result returns to
     * onActivityResult under CONNECT_OPT_IN, which calls connect() again on RESULT_OK. Every other
     * case sets IDLE and reports onSignInFailed with the error code, the resolution flag and the
     * result details.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        debugLog("onConnectionFailed");
        debugLog("   - code: " + GameHelperUtils.errorCodeToString(result.getErrorCode()));
        debugLog("   - resolvable: " + result.hasResolution());
        debugLog("   - details: " + result.toString());

        debugLog("onConnectionFailed: " + result);
        if (result.getErrorCode() == NearbyMessagesStatusCodes.APP_NOT_OPTED_IN) {
            if (result.hasResolution()) {
                try {
                    // The dialog's result goes to mActivity, so the helper only learns the outcome
                    // if the hosting activity forwards onActivityResult.
                    result.startResolutionForResult(mActivity, CONNECT_OPT_IN);
                } catch (IntentSender.SendIntentException e) {
                    debugLog("connect:onConnectionFailed: Failed to resolve error status." + e);
                    mState = STATE_IDLE;
                    if (mListener != null) {
                        mListener.onSignInFailed("SignIn() Failed to launch opt in");
                    }
                } catch (Exception e) {
                    debugLog("connect:onConnectionFailed: Failed with " + e);
                }
            } else {
                mState = STATE_IDLE;
                if (mListener != null) {
                    mListener.onSignInFailed("SignIn() App not opt in and there is no resolution");
                }
            }
        } else {
            mState = STATE_IDLE;
            if (mListener != null) {
                mListener.onSignInFailed("SignIn() code: " + GameHelperUtils.errorCodeToString(result.getErrorCode()) +
                        ", resolution: " + result.hasResolution() +
                        ", details: " + result.toString());
            }
        }
    }

    /**
     * onSignOut is reported only when the client was actually connected; calling this twice yields
     * one onSignOut. It throws if setup() has not run.
     */
    public void disconnect() {
        debugLog("disconnect");
        if (mGoogleApiClient == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            if (mListener != null) {
                mListener.onSignOut();
            }
        }
    }

    /**
     * Only the Wi-Fi network is checked, and a connection that is still being set up counts as
     * connected.
     */
    private boolean isConnectedToNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifi != null && wifi.isConnectedOrConnecting());
    }

    /**
     * Publishes a NearbyMessage built from msg, then subscribes with messageListener only once the
     * publish succeeds. If the subscribe fails, the message is unpublished again, so the listener
     * sees exactly one success or one failure per accepted call. A second call while the first is
     * still pending is refused with "Another message is being published".
     */
    public void publishAndSubscribe(final String msg, boolean inEarshot) {
        debugLog("publishAndSubscribe");
        if (messageToPublish != null || publishedMessage != null) {
            if (mListener != null) {
                // The refusal reason tells the two states apart: a publish still pending versus
                // one that has already succeeded.
                mListener.onPublishAndSubscribeFailure((messageToPublish != null) ?
                        "Another message is being published" : "Message is already published");
            }
            return;
        }
        // The arguments are stored before anything else so that an opt-in detour can replay this
        // exact call from onActivityResult.
        stringToPublish = msg;
        publishInEarshot = inEarshot;
        messageToPublish = NearbyMessage.newNearbyMessage(msg);
        // EARSHOT is used when inEarshot is true, otherwise the default distance. The TTL of 300
        // seconds makes the publication expire after five minutes unless it is unpublished
        // earlier.
        final PublishOptions options = new PublishOptions.Builder()
                .setStrategy(new Strategy.Builder()
                        .setDistanceType((inEarshot) ? Strategy.DISTANCE_TYPE_EARSHOT : Strategy.DISTANCE_TYPE_DEFAULT)
                        .setDiscoveryMode(0x03)
                        .setTtlSeconds(300)
                        .build())
                .build();
        // The publish call and its result callbacks are posted to the UI thread of
        // SDLActivity.mSingleton, not run on the caller's thread.
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This try only covers exceptions thrown while starting the publish. In that case
                // messageToPublish is cleared so a later call is not refused.
                try {
                    Nearby.Messages.publish(mGoogleApiClient, messageToPublish, options).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                debugLog("publish:onResult: SUCCESS");
                                // The message moves to publishedMessage before subscribing, so a
                                // failed subscribe can still unpublish it. Clearing
                                // stringToPublish stops a later opt-in result from publishing the
                                // message a second time.
                                publishedMessage = messageToPublish;
                                stringToPublish = null;
                                messageToPublish = null;
                                // Start subscription
                                Nearby.Messages.subscribe(mGoogleApiClient, messageListener).setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(@NonNull Status status) {
                                        if (status.isSuccess()) {
                                            debugLog("subscribe:onResult: SUCCESS");
                                            if (mListener != null) {
                                                mListener.onPublishAndSubscribeSuccess();
                                            }
                                        } else {
                                            debugLog("subscribe:onResult: FAILURE " + NearbyMessagesStatusCodes.getStatusCodeString(status.getStatusCode()));
                                            // Unpublish is attempted only while the client is
                                            // connected; publishedMessage is cleared either way,
                                            // which lets a new publish start.
                                            if (mGoogleApiClient.isConnected()) {
                                                Nearby.Messages.unpublish(mGoogleApiClient, publishedMessage);
                                            }
                                            publishedMessage = null;
                                            if (mListener != null) {
                                                mListener.onPublishAndSubscribeFailure("Failed to subscribe");
                                            }
                                        }
                                    }
                                });
                            } else {
                                String statusMessage = NearbyMessagesStatusCodes.getStatusCodeString(status.getStatusCode());
                                debugLog("publish:onResult: FAILURE " + statusMessage);
                                // While the opt-in dialog is open, messageToPublish stays set, so
                                // further publishAndSubscribe calls are refused until
                                // onActivityResult clears it.
                                if (status.getStatusCode() == NearbyMessagesStatusCodes.APP_NOT_OPTED_IN) {
                                    if (status.hasResolution()) {
                                        try {
                                            // The request code sends the dialog result to the
                                            // PUBLISH_AND_SUBSCRIBE_OPT_IN branch of
                                            // onActivityResult.
                                            status.startResolutionForResult(mActivity, PUBLISH_AND_SUBSCRIBE_OPT_IN);
                                        } catch (IntentSender.SendIntentException e) {
                                            debugLog("publish:onResult: Failed to resolve error status." + e);
                                            messageToPublish = null;
                                            if (mListener != null) {
                                                mListener.onPublishAndSubscribeFailure("Publish() Failed to launch opt in");
                                            }
                                        } catch (Exception e) {
                                            debugLog("publish:onResult: Failed with " + e);
                                        }
                                    } else {
                                        messageToPublish = null;
                                        if (mListener != null) {
                                            mListener.onPublishAndSubscribeFailure("Publish() App not opt in and there is no resolution");
                                        }
                                    }
                                } else {
                                    messageToPublish = null;
                                    if (mListener != null) {
                                        mListener.onPublishAndSubscribeFailure(statusMessage);
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    debugLog("publish: EXCEPTION");
                    messageToPublish = null;
                    if (mListener != null) {
                        mListener.onPublishAndSubscribeFailure("Message API is not accessible");
                    }
                }
            }
        });
    }

    /**
     * This does nothing unless a publish has completed. The unpublish and unsubscribe results are
     * not observed, and no listener callback is made.
     */
    public void unpublishAndUnsubscribe() {
        debugLog("unpublishAndUnsubscribe");
        if (publishedMessage == null) {
            return;
        }
        Nearby.Messages.unpublish(mGoogleApiClient, publishedMessage);
        publishedMessage = null;
        Nearby.Messages.unsubscribe(mGoogleApiClient, messageListener);
    }

    /**
     * The hosting activity must forward its results here. Each request code leads to the branch
     * that resumes or fails the matching operation, and codes this class does not use are ignored.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == PUBLISH_AND_SUBSCRIBE_OPT_IN) {
            debugLog("onActivityResult");
            if (responseCode == Activity.RESULT_OK) {
                // messageToPublish is cleared before the retry because publishAndSubscribe refuses
                // to start while it is set.
                if (stringToPublish != null) {
                    messageToPublish = null;
                    publishAndSubscribe(stringToPublish, publishInEarshot);
                } else {
                    messageToPublish = null;
                    if (mListener != null) {
                        mListener.onPublishAndSubscribeFailure("Publish() User accepted permission but there is no message to publish");
                    }
                }
            } else {
                debugLog("User rejected permissions");
                messageToPublish = null;
                if (mListener != null) {
                    mListener.onPublishAndSubscribeFailure("Publish() User rejected permissions");
                }
            }
        } else if (requestCode == CONNECT_OPT_IN) {
            debugLog("onActivityResult: CONNECT_OPT_IN");
            if (responseCode == Activity.RESULT_OK) {
                // After the user opts in, the whole connect is retried.
                connect();
            } else {
                debugLog("User rejected permissions");
                if (mListener != null) {
                    mListener.onSignInFailed("SignIn() User rejected permissions");
                }
            }
        } else if (requestCode == ADVERTISE_LOCATION_OPT_IN) {
            // Location resolution dialogs started by checkLocation come back here. RESULT_OK
            // counts as success, and any other response fails with the same message.
            onLocationPermissionsResult(requestCode, responseCode == Activity.RESULT_OK, "User rejected location");
        } else if (requestCode == DISCOVER_LOCATION_OPT_IN) {
            onLocationPermissionsResult(requestCode, responseCode == Activity.RESULT_OK, "User rejected location");
        }
    }

    /**
     * The request succeeds only if every entry in grantResults is granted. info names the last
     * denied permission; for example, if BLUETOOTH and ACCESS_COARSE_LOCATION are both denied, it
     * names ACCESS_COARSE_LOCATION. An empty grantResults array leaves success true, so the
     * operation is retried.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String info = "";
        boolean success = true;
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                info = "User rejected permission " + permissions[i];
                success = false;
            }
        }

        if (requestCode == ADVERTISE_PERMISSION_OPT_IN) {
            debugLog("onRequestPermissionsResult: ADVERTISE_PERMISSION_OPT_IN");
            if (success) {
                // The retry goes back through startAdvertising, which checks permissions again
                // before calling Nearby.
                startAdvertising(timeoutToAdvertise, nameToAdvertise);
            } else {
                debugLog("startAdvertising() " + info);
                if (mListener != null) {
                    mListener.onStartAdvertisingFailure(info);
                }
            }
        } else if (requestCode == DISCOVER_PERMISSION_OPT_IN) {
            debugLog("onRequestPermissionsResult: DISCOVER_PERMISSION_OPT_IN");
            if (success) {
                // The retry goes back through startDiscovery with the stored timeout, and
                // permissions are checked again.
                startDiscovery(timeoutToDiscover);
            } else {
                debugLog("startDiscovery() " + info);
                if (mListener != null) {
                    mListener.onDiscoveryFailure(info);
                }
            }
        }
    }

    /**
     * Both checkLocation's immediate results and the forwarded dialog results arrive here. On
     * success, the interrupted advertising or discovery is restarted with the stored arguments; on
     * failure, the matching failure callback is made.
     */
    private void onLocationPermissionsResult(int requestCode, boolean success, String info) {
        if (requestCode == ADVERTISE_LOCATION_OPT_IN) {
            debugLog("onLocationPermissionsResult: ADVERTISE_LOCATION_OPT_IN");
            if (success) {
                startAdvertising(timeoutToAdvertise, nameToAdvertise);
            } else {
                debugLog("startAdvertising() " + info);
                if (mListener != null) {
                    mListener.onStartAdvertisingFailure(info);
                }
            }
        } else if (requestCode == DISCOVER_LOCATION_OPT_IN) {
            debugLog("onLocationPermissionsResult: DISCOVER_PERMISSION_OPT_IN");
            if (success) {
                startDiscovery(timeoutToDiscover);
            } else {
                debugLog("startDiscovery() " + info);
                if (mListener != null) {
                    mListener.onDiscoveryFailure(info);
                }
            }
        }
    }

    /**
     * The permission is added to the list only when it is not currently granted.
     */
    private void checkPermission(ArrayList<String> permissions, String permission) {
        boolean missing = ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED;
        if (missing) {
            debugLog("checkPermission: missing " + permission + " permission");
            permissions.add(permission);
        }
    }

    /**
     * Returns true when a permission dialog was launched; the caller must then stop and wait for
     * onRequestPermissionsResult with the same requestCode. Returns false only when all five
     * permissions are already held. Only the missing permissions are requested.
     */
    private boolean checkPermissions(int requestCode) {
        ArrayList<String> permissions = new ArrayList<>();
        checkPermission(permissions, Manifest.permission.BLUETOOTH);
        checkPermission(permissions, Manifest.permission.BLUETOOTH_ADMIN);
        checkPermission(permissions, Manifest.permission.ACCESS_WIFI_STATE);
        checkPermission(permissions, Manifest.permission.CHANGE_WIFI_STATE);
        checkPermission(permissions, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!permissions.isEmpty()) {
            String[] permArray = new String[permissions.size()];
            permArray = permissions.toArray(permArray);
            ActivityCompat.requestPermissions(mActivity, permArray, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Asks the location settings API whether balanced-power location together with Bluetooth LE is
     * available. The answer reaches onLocationPermissionsResult either directly or, after a
     * resolution dialog, through onActivityResult, using this same requestCode.
     */
    private void checkLocation(final int requestCode) {
        debugLog("checkLocation:" + requestCode);
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // setNeedBle also requires Bluetooth LE scanning to be usable. setAlwaysShow asks for the
        // dialog to be shown without a "never" option.
        builder.setNeedBle(true);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        debugLog("checkLocation: SUCCESS");
                        onLocationPermissionsResult(requestCode, true, "");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        debugLog("checkLocation: RESOLUTION_REQUIRED");
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            // Ask to turn on GPS automatically
                            status.startResolutionForResult(mActivity, requestCode);
                        } catch (IntentSender.SendIntentException e) {
                            onLocationPermissionsResult(requestCode, false, "SendIntentException");
                        } catch (Exception ex) {
                            onLocationPermissionsResult(requestCode, false, "Exception");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        debugLog("checkLocation: SETTINGS_CHANGE_UNAVAILABLE");
                        // Location setting are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                        onLocationPermissionsResult(requestCode, false, "SETTINGS_CHANGE_UNAVAILABLE");
                        break;
                }
            }
        });
    }

    /**
     * The arguments are stored before the permission check so that onRequestPermissionsResult or
     * onLocationPermissionsResult can replay this call. The service id comes from the
     * gpgs_nearby_service resource, the same one startDiscovery uses, so advertisers and
     * discoverers of this app see each other under the P2P_CLUSTER strategy.
     */
    public void startAdvertising(long timeoutToAdvertise, String nameToAdvertise) {
        String mServiceId = mActivity.getString(R.string.gpgs_nearby_service);
        debugLog("startAdvertising:" + nameToAdvertise + ":" + mServiceId);
        this.timeoutToAdvertise = timeoutToAdvertise;
        this.nameToAdvertise = nameToAdvertise;
        if (checkPermissions(ADVERTISE_PERMISSION_OPT_IN)) {
            return;
        }
        Nearby.Connections.startAdvertising(
                mGoogleApiClient, nameToAdvertise, mServiceId, myConnectionLifecycleCallback,
                new AdvertisingOptions(com.google.android.gms.nearby.connection.Strategy.P2P_CLUSTER))
                .setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
                    @Override
                    public void onResult(@NonNull Connections.StartAdvertisingResult result) {
                        debugLog("startAdvertising:onResult:" + result);
                        Status status = result.getStatus();
                        if (status.isSuccess()) {
                            debugLog("startAdvertising:onResult: SUCCESS");
                            mState = STATE_ADVERTISING;
                            if (mListener != null) {
                                mListener.onStartAdvertisingSuccess();
                            }
                        } else {
                            debugLog("startAdvertising:onResult: FAILURE " + NearbyHelper.toString(status));
                            // ALREADY_ADVERTISING keeps the current mState but still reports a
                            // failure. The 8025 branch returns without any listener call, leaving
                            // the outcome to checkLocation and its replay. Every other code resets
                            // mState to READY.
                            switch (status.getStatusCode()) {
                                case ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING:
                                    debugLog("STATUS_ALREADY_ADVERTISING");
                                    break;
                                case 8025:
                                    // Location is disabled; ask the user to enable it
                                    checkLocation(ADVERTISE_LOCATION_OPT_IN);
                                    return;
                                default:
                                    mState = STATE_READY;
                                    break;
                            }
                            if (mListener != null) {
                                mListener.onStartAdvertisingFailure(NearbyHelper.toString(status));
                            }
                        }
                    }
                });
    }

    /**
     * The result is not observed, and mState is left unchanged.
     */
    public void stopAdvertising() {
        debugLog("stopAdvertising");
        Nearby.Connections.stopAdvertising(mGoogleApiClient);
    }

    /**
     * Follows the same permission, location and replay flow as startAdvertising, using the
     * DISCOVER request codes and the stored timeoutToDiscover.
     */
    public void startDiscovery(long timeoutToDiscover) {
        final String mServiceId = mActivity.getString(R.string.gpgs_nearby_service);
        debugLog("startDiscovery:" + mServiceId);
        this.timeoutToDiscover = timeoutToDiscover;
        if (checkPermissions(DISCOVER_PERMISSION_OPT_IN)) {
            return;
        }
        Nearby.Connections.startDiscovery(
                mGoogleApiClient, mServiceId, myEndpointDiscoveryCallback,
                new DiscoveryOptions(com.google.android.gms.nearby.connection.Strategy.P2P_CLUSTER)).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    debugLog("startDiscovery:onResult: SUCCESS");
                    mState = STATE_DISCOVERING;
                    if (mListener != null) {
                        mListener.onDiscoverySuccess();
                    }
                } else {
                    debugLog("startDiscovery:onResult: FAILURE " + NearbyHelper.toString(status));
                    // ALREADY_DISCOVERING keeps mState but still reports failure. The 8025 branch
                    // defers to checkLocation without any listener call. Other codes reset mState
                    // to READY.
                    switch (status.getStatusCode()) {
                        case ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING:
                            debugLog("STATUS_ALREADY_DISCOVERING");
                            break;
                        case 8025:
                            // Location is disabled; ask the user to enable it
                            checkLocation(DISCOVER_LOCATION_OPT_IN);
                            return;
                        default:
                            mState = STATE_READY;
                            break;
                    }
                    if (mListener != null) {
                        mListener.onDiscoveryFailure(NearbyHelper.toString(status));
                    }
                }
            }
        });
    }

    /**
     * The result is not observed, and mState is left unchanged.
     */
    public void stopDiscovery() {
        debugLog("stopDiscovery");
        Nearby.Connections.stopDiscovery(mGoogleApiClient);
    }

    /**
     * Endpoint ids passed to onEndpointFound are the values connectTo expects for its endpointId
     * argument.
     */
    private final EndpointDiscoveryCallback myEndpointDiscoveryCallback =
            new EndpointDiscoveryCallback() {
                @Override
                public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
                    String endpointName = info.getEndpointName();
                    debugLog("onEndpointFound:" + endpointId + ":" + endpointName);
                    if (mListener != null) {
                        mListener.onEndpointFound(endpointId, endpointName);
                    }
                }

                @Override
                public void onEndpointLost(String endpointId) {
                    debugLog("onEndpointLost:" + endpointId);
                    if (mListener != null) {
                        mListener.onEndpointLost(endpointId);
                    }
                }
            };

    /**
     * playerName is the local name the remote side sees in its connection request. A successful
     * status here only means the request was sent; the connection itself is reported later through
     * myConnectionLifecycleCallback.onConnectionResult.
     */
    public void connectTo(final String endpointId, String playerName) {
        debugLog("connectTo:" + endpointId + ":" + playerName);
        Nearby.Connections.requestConnection(
                mGoogleApiClient, playerName, endpointId, myConnectionLifecycleCallback).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                debugLog("connectTo:" + endpointId + ":" + status);
                if (status.isSuccess()) {
                    debugLog("connectTo: SUCCESS");
                    mState = STATE_CONNECTED;
                    if (mListener != null) {
                        mListener.onEndpointConnectRequestSuccess();
                    }
                } else {
                    debugLog("connectTo: FAILURE" + NearbyHelper.toString(status));
                    if (mListener != null) {
                        mListener.onEndpointConnectRequestFailure(NearbyHelper.toString(status));
                    }
                }
            }
        });
    }

    /**
     * Registering myPayloadCallback here is what routes this endpoint's incoming payloads to
     * onMessageReceived. Under Nearby Connections, each side receives onEndpointConnectRequest and
     * each has to accept before a connection forms. The payload argument is only logged.
     */
    public void acceptConnectionRequest(String endpointId, String payload) {
        debugLog("acceptConnectionRequest:" + endpointId + ":" + payload);
        Nearby.Connections.acceptConnection(mGoogleApiClient, endpointId, myPayloadCallback).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    debugLog("acceptConnectionRequest: SUCCESS");
                    mState = STATE_CONNECTED;
                    if (mListener != null) {
                        mListener.onEndpointConnectRequestSuccess();
                    }
                } else {
                    debugLog("acceptConnectionRequest: FAILURE " + NearbyHelper.toString(status));
                    if (mListener != null) {
                        mListener.onEndpointConnectRequestFailure(NearbyHelper.toString(status));
                    }
                }
            }
        });
    }

    /**
     * The result is only logged; no listener callback is made.
     */
    public void rejectConnectionRequest(String endpointId) {
        debugLog("rejectConnectionRequest:" + endpointId);
        Nearby.Connections.rejectConnection(mGoogleApiClient, endpointId).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (status.isSuccess()) {
                    debugLog("rejectConnectionRequest: SUCCESS");
                } else {
                    debugLog("rejectConnectionRequest: FAILURE" + NearbyHelper.toString(status));
                }
            }
        });
    }

    /**
     * The message is sent as a single bytes payload to one endpoint, encoded with the platform
     * default charset. A failure is logged only, and the listener is never told.
     */
    public void sendMessage(String endpointId, String msg) {
        ArrayList<String> arr = new ArrayList<>();
        arr.add(endpointId);
        Nearby.Connections.sendPayload(mGoogleApiClient, arr, Payload.fromBytes(msg.getBytes())).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(@NonNull Status status) {
                if (!status.isSuccess()) {
                    debugLog("sendMessage: FAILURE" + NearbyHelper.toString(status));
                }
            }
        });
    }

    /**
     * The advertiser and the connection requester share this callback, so both sides report the
     * same connect request, connect result and disconnect events.
     */
    private final ConnectionLifecycleCallback myConnectionLifecycleCallback =
            new ConnectionLifecycleCallback() {
                @Override
                public void onConnectionInitiated(String endpointId, ConnectionInfo connectionInfo) {
                    String endpointName = connectionInfo.getEndpointName();
                    debugLog("onConnectionInitiated:" + endpointId + ":" + endpointName);
                    if (mListener != null) {
                        mListener.onEndpointConnectRequest(endpointId, endpointName, "no payload available");
                    }
                }

                @Override
                public void onConnectionResult(String endpointId, ConnectionResolution result) {
                    debugLog("onConnectionResult:" + endpointId + ":" + result.getStatus().getStatusCode());
                    Status status = result.getStatus();
                    if (status.isSuccess()) {
                        debugLog("onConnectionInitiated:onConnectionResult: SUCCESS");
                        mState = STATE_CONNECTED;
                        if (mListener != null) {
                            mListener.onEndpointConnectSuccess("no payload available");
                        }
                    } else {
                        debugLog("onConnectionInitiated:onConnectionResult: FAILURE" + NearbyHelper.toString(status));
                        if (mListener != null) {
                            mListener.onEndpointConnectFailure(NearbyHelper.toString(status));
                        }
                    }
                }

                // A disconnect from any endpoint returns mState to READY.
                @Override
                public void onDisconnected(String endpointId) {
                    debugLog("onDisconnected:" + endpointId);
                    mState = STATE_READY;
                    if (mListener != null) {
                        mListener.onEndpointDisconnect(endpointId);
                    }
                }
            };

    /**
     * Only bytes payloads produce text. asBytes is null for other payload types, and the listener
     * then receives the literal text "null". Transfer progress updates are ignored.
     */
    private final PayloadCallback myPayloadCallback =
            new PayloadCallback() {
                @Override
                public void onPayloadReceived(String endpointId, Payload payload) {
                    byte[] bytes = payload.asBytes();
                    String msg = "null";
                    if (bytes != null) {
                        msg = new String(bytes);
                    }

                    if (mListener != null) {
                        mListener.onMessageReceived(endpointId, msg);
                    }
                }

                @Override
                public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
                }
            };

    /**
     * Returns false both before setup() and while the client is not connected.
     */
    public boolean isSignedIn() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    /**
     * The activity is replaced so that later dialogs and permission requests use the current
     * instance. This does not reconnect; connect() still has to be called.
     */
    public void onStart(Activity mActivity) {
        this.mActivity = mActivity;
        this.mAppContext = mActivity.getApplicationContext();
        debugLog("onStart");
    }

    /**
     * Unpublishing runs before disconnect because it needs the client. disconnect then reports
     * onSignOut if the client was connected, and the activity reference is dropped last.
     */
    public void onStop() {
        debugLog("onStop");
        if (publishedMessage != null) {
            unpublishAndUnsubscribe();
        }
        if (mGoogleApiClient != null) {
            disconnect();
        }
        mActivity = null;
    }

    /**
     * Only debugLog is affected. A confirmation line is logged when logging is turned on, but
     * nothing is logged when it is turned off.
     */
    public void enableDebugLog(boolean enabled) {
        mDebugLog = enabled;
        if (enabled) {
            debugLog("Debug log enabled.");
        }
    }

    void debugLog(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    void logWarn(String warning) {
        Log.w(TAG, "!!! NearbyHelper WARNING: " + warning);
    }

    void logError(String error) {
        Log.e(TAG, "*** NearbyHelper ERROR: " + error);
    }

    /**
     * Formats the status as "[code]message", adding " (has resolution)" when a resolution exists.
     * If the status message is null, the Connections status name for the code is used instead. For
     * example, code 5 with message "busy" and a resolution gives "[5]busy (has resolution)".
     */
    private static String toString(Status status) {
        return String.format(Locale.US, "[%d]%s%s", status.getStatusCode(),
                (status.getStatusMessage() != null) ?
                        status.getStatusMessage() : ConnectionsStatusCodes.getStatusCodeString(status.getStatusCode()),
                status.hasResolution() ? " (has resolution)" : "");
    }

    /**
     * Each request code is distinct, so onActivityResult and onRequestPermissionsResult can tell
     * the operations apart. checkLocation passes the two LOCATION codes directly as resolution
     * request codes.
     */
    private static final int ADVERTISE_LOCATION_OPT_IN = 78005;
    private static final int ADVERTISE_PERMISSION_OPT_IN = 78003;
    private static final int CONNECT_OPT_IN = 78002;
    private static final int DISCOVER_LOCATION_OPT_IN = 78006;
    private static final int DISCOVER_PERMISSION_OPT_IN = 78004;
    private static final int PUBLISH_AND_SUBSCRIBE_OPT_IN = 78001;
}
