/*
 * Connects native code and a NearbyHelper in both directions. The capitalised methods forward
 * requests to the helper, and the listener callbacks turn each helper event into an
 * SDLMain.mcNearbyEvent call carrying an event name and three string slots, with empty strings in
 * unused ones. The shared instance holds the helper and activity, so Init has to run first. Before
 * that, most requests do nothing and IsSigned returns false, while SignIn, StartAdvertising,
 * StartDiscovery and ConnectTo send their failure event at once. Advertising, discovery,
 * connection and messaging calls catch helper exceptions and log them, and the three start calls
 * also report them as failure events.
 */
package com.elravo.cloudraiders;

import android.content.Intent;

/**
 * Class for managing events of nearby API
 *
 */
class NativeNearbyHelper implements NearbyHelper.NearbyHelperListener
{
    /**
     * Created when the class loads, but its helper and activity stay null until Init runs; every
     * null check below depends on that.
     */
    public static NativeNearbyHelper mInstance = new NativeNearbyHelper();
    private NearbyHelper mHelper;
    private SDLActivity mActivity;

    /**
     * Builds the helper with debug logging on and registers this object as its listener, so helper
     * events arrive at the on* methods below.
     */
    public void Init(SDLActivity a)
    {
        IntLog.d("NEARBY", "Starting nearby service");
        mActivity = a;
        mHelper = new NearbyHelper(a);
        mHelper.enableDebugLog(true);
        mHelper.setup(this);
        IntLog.d("NEARBY", "Started");
    }

    /**
     * Passes the activity saved in Init on to the helper; before Init this does nothing.
     */
    public void OnStart()
    {
        if(mHelper != null)
            mHelper.onStart(mActivity);
    }

    public void OnStop()
    {
        if(mHelper != null)
            mHelper.onStop();
    }

    /**
     * Relays activity and permission results to the helper, which sees them only through these two
     * calls; both are ignored before Init.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(mHelper != null)
            mHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void OnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if(mHelper != null)
            mHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns false both before Init and when the helper reports no sign-in, so callers cannot
     * tell these two cases apart.
     */
    public boolean IsSigned()
    {
    	if(mHelper != null)
    	    return mHelper.isSignedIn();

    	return false;
    }

    /**
     * The result of connect is not returned here and comes back through the listener callbacks.
     * Before Init, the failure event is sent synchronously with the reason Uninitialized.
     */
    public void SignIn()
    {
        if(mHelper != null)
        {
            mHelper.connect();
        }
        else
            onSignInFailed("Uninitialized");
    }

    public void SignOut()
    {
        if(mHelper != null)
            mHelper.disconnect();
    }

    /**
     * Passes the expiry and type to the helper unchanged. If the call throws, the exception text
     * becomes the reason of an onStartAdvertisingFailure event; a missing helper gives the reason
     * Not initialized.
     */
    public void StartAdvertising(long expire, String type)
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.startAdvertising(expire, type);
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "StartAdvertising: " + e.toString());
                onStartAdvertisingFailure(e.toString());
            }
        }
        else
            onStartAdvertisingFailure("Not initialized");
    }

    /**
     * Stopping has no failure event: an exception is only logged, and the call does nothing before
     * Init.
     */
    public void StopAdvertising()
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.stopAdvertising();
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "StopAdvertising: " + e.toString());
            }
        }
    }

    /**
     * Follows the same pattern as StartAdvertising: a throw or a missing helper is reported
     * through onDiscoveryFailure.
     */
    public void StartDiscovery(long expire)
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.startDiscovery(expire);
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "StartDiscovery: " + e.toString());
                onDiscoveryFailure(e.toString());
            }
        }
        else
            onDiscoveryFailure("Not initialized");
    }

    public void StopDiscovery()
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.stopDiscovery();
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "StopDiscovery: " + e.toString());
            }
        }
    }

    /**
     * Failures here surface as onEndpointConnectFailure, with the exception text as the reason, or
     * Not initialized when there is no helper.
     */
    public void ConnectTo(String token, String nick)
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.connectTo(token, nick);
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "ConnectTo: " + e.toString());
                onEndpointConnectFailure(e.toString());
            }
        }
        else
            onEndpointConnectFailure("Not initialized");
    }

    /**
     * Accept, reject and send report no failure event; a throw is only logged, and nothing happens
     * before Init.
     */
    public void AcceptConnectionRequest(String endpointId, String nick)
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.acceptConnectionRequest(endpointId, nick);
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "AcceptConnectionRequest: " + e.toString());
            }
        }
    }

    public void RejectConnectionRequest(String endpointId)
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.rejectConnectionRequest(endpointId);
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "RejectConnectionRequest: " + e.toString());
            }
        }
    }

    public void SendMessage(String token, String message)
    {
        if(mHelper != null)
        {
            try
            {
                mHelper.sendMessage(token,message);
            }
            catch(Exception e)
            {
                IntLog.e("Nearby", "SendMessage: " + e.toString());
            }
        }
    }

    /**
     * Not wrapped in try, so a helper exception reaches the caller; findOnly is passed through
     * unchanged.
     */
    public void PublishAndSubscribe(String pubData, boolean findOnly)
    {
        if(mHelper != null)
        {
            mHelper.publishAndSubscribe(pubData, findOnly);
        }
    }

    public void UnpublishAndUnsubscribe()
    {
        if(mHelper != null)
        {
            mHelper.unpublishAndUnsubscribe();
        }
    }

    /**
     * Listener callbacks each map one helper event to mcNearbyEvent. The reason, endpoint id or
     * message goes in the first slot, and the name or message body goes in the second.
     */
    @Override
    public void onSignInSuccess()
    {
        SDLMain.mcNearbyEvent("onSignInSuccess", "", "", "");
    }

    @Override
    public void onSignInSuspended()
    {
        SDLMain.mcNearbyEvent("onSignInSuspended", "", "", "");
    }

    @Override
    public void onSignInFailed(String reason)
    {
        SDLMain.mcNearbyEvent("onSignInFailed", reason, "", "");
    }

    @Override
    public void onSignOut()
    {
        SDLMain.mcNearbyEvent("onSignOut", "", "", "");
    }

    @Override
    public void onStartAdvertisingSuccess()
    {
        SDLMain.mcNearbyEvent("onStartAdvertisingSuccess", "", "", "");
    }

    @Override
    public void onStartAdvertisingFailure(String reason)
    {
        SDLMain.mcNearbyEvent("onStartAdvertisingFailure", reason, "", "");
    }

    @Override
    public void onDiscoverySuccess()
    {
        SDLMain.mcNearbyEvent("onDiscoverySuccess", "", "", "");
    }

    @Override
    public void onDiscoveryFailure(String reason)
    {
        SDLMain.mcNearbyEvent("onDiscoveryFailure", reason, "", "");
    }

    @Override
    public void onEndpointFound(String endpointId, String name)
    {
        SDLMain.mcNearbyEvent("onEndpointFound", endpointId, name, "");
    }

    @Override
    public void onEndpointLost(String endpointId)
    {
        SDLMain.mcNearbyEvent("onEndpointLost", endpointId, "", "");
    }

    @Override
    public void onEndpointConnectSuccess(String endpointId)
    {
        SDLMain.mcNearbyEvent("onEndpointConnectSuccess", endpointId, "", "");
    }

    @Override
    public void onEndpointConnectFailure(String reason)
    {
        SDLMain.mcNearbyEvent("onEndpointConnectFailure", reason, "", "");
    }

    /**
     * This is the only event that fills all three slots: endpoint id, name and auth token.
     */
    @Override
    public void onEndpointConnectRequest(String endpoinId, String name, String authToken)
    {
        SDLMain.mcNearbyEvent("onEndpointConnectRequest", endpoinId, name, authToken);
    }

    @Override
    public void onEndpointConnectRequestSuccess()
    {
        SDLMain.mcNearbyEvent("onEndpointConnectRequestSuccess", "", "", "");
    }

    @Override
    public void onEndpointConnectRequestFailure(String reason)
    {
        SDLMain.mcNearbyEvent("onEndpointConnectRequestFailure", reason, "", "");
    }

    @Override
    public void onEndpointDisconnect(String endpointId)
    {
        SDLMain.mcNearbyEvent("onEndpointDisconnect", endpointId, "", "");
    }

    /**
     * The endpoint id goes in the first slot and the text in the second, unlike onFoundMessage,
     * which puts the message first.
     */
    @Override
    public void onMessageReceived(String endpointId, String message)
    {
        SDLMain.mcNearbyEvent("onMessageReceived", endpointId, message, "");
    }

    @Override
    public void onPublishAndSubscribeSuccess()
    {
        SDLMain.mcNearbyEvent("onPublishAndSubscribeSuccess", "", "", "");
    }

    @Override
    public void onPublishAndSubscribeFailure(String reason)
    {
        SDLMain.mcNearbyEvent("onPublishAndSubscribeFailure", reason, "", "");
    }

    @Override
    public void onFoundMessage(String message)
    {
        SDLMain.mcNearbyEvent("onFoundMessage", message, "", "");
    }

    @Override
    public void onLostMessage(String message)
    {
        SDLMain.mcNearbyEvent("onLostMessage", message, "", "");
    }
} // class
