/*
 * Advertises a DNS-SD TCP service on the local network through Android's NsdManager, and forwards
 * the registration results to native code as discovery events tagged with the helper's ID. The
 * constructor only prepares the service info; Start binds a free port and registers the service,
 * and Stop unregisters it. OnStop and OnStart wrap these calls for the activity lifecycle:
 * mWasActive records whether advertising was requested, so a paused service is registered again on
 * resume, while one that was never started stays off. The outcome of each registration arrives
 * asynchronously through the listener callbacks.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.RegistrationListener;
import android.net.nsd.NsdServiceInfo;

import java.net.ServerSocket;

class ServiceAdvertisingHelper
{
    private SDLActivity mActivity = null;
    private int mID = 0;
    private NsdServiceInfo mServiceInfo = null;
    private RegistrationListener mRegistrationListener = null;
    private NsdManager mNsdManager = null;
    /**
     * True once Start has handed the registration to NsdManager; Stop clears it, but OnStop sets
     * it back so that OnStart knows to resume.
     */
    private boolean mWasActive = false;
    
    ServiceAdvertisingHelper(SDLActivity activity, int id, String baseServiceName, String serviceType)
    {
        IntLog.d("DNSSD", "Starting advertising service");
        mActivity = activity;
        mID = id;
        
        // Appends the TCP suffix, so a type of "_foo" becomes "_foo._tcp.".
        serviceType = serviceType + "._tcp.";
        mServiceInfo = new NsdServiceInfo();
        mServiceInfo.setServiceName(baseServiceName);
        mServiceInfo.setServiceType(serviceType);
        
        IntLog.d("DNSSD", "Started");
    }
    
    void OnStart()
    {
        // do nothing if we're called onStart without prior call onStop (on pause menu) - just keep old state
        if (mWasActive)
        {
            Start();
        }
    }

    void OnStop()
    {
        if (mWasActive)
        {
            Stop();
            
            // CUSTOM: restore the active state so that OnStart restarts the service
            mWasActive = true;
        }
    }
    
    void Start()
    {
        // Unregisters any earlier registration first, so repeated Start calls leave only one
        // listener registered.
        Stop();
        
        try  
        {
            IntLog.d("DNSSD", "StartAdvertising");
            // Create a new ServerSocket and set mServiceInfo.setPort(...) to the port number
            ServerSocket serverSocket = new ServerSocket(0);
            // Port 0 lets the system choose a free port, and that port is the one advertised and
            // later reported on success.
            mServiceInfo.setPort(serverSocket.getLocalPort());
                                          
            mRegistrationListener = new RegistrationListener()
            {
                @Override
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
                {
                    IntLog.d("DNSSD", "onRegistrationFailed");
                    
                    onStartAdvertisingFailure("Failed to register with " + errorCode);
                }

                @Override
                public void onServiceRegistered(NsdServiceInfo serviceInfo)
                {
                    IntLog.d("DNSSD", "onServiceRegistered on port " + mServiceInfo.getPort());
                    // The framework may rename the service to resolve a name conflict, so the name
                    // it actually registered is kept.
                    mServiceInfo.setServiceName(serviceInfo.getServiceName());

                    onStartAdvertisingSuccess(mServiceInfo.getPort());
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo arg0)
                {
                    IntLog.d("DNSSD", "onServiceUnregistered");
                    onStopAdvertising();
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode)
                {
                    IntLog.d("DNSSD", "onUnregistrationFailed");
                    
                    // CUSTOM: nothing is reported here - the service may still be running, so the advertising state is unknown
                }
            };
            
            mNsdManager = (NsdManager)mActivity.getSystemService(Context.NSD_SERVICE);
            
            if(mNsdManager != null)
            {
                IntLog.d("DNSSD", "registering");
                // Registration completes asynchronously, so its outcome comes from the listener
                // callbacks and not from this call.
                mNsdManager.registerService(mServiceInfo, NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
                
                // CUSTOM: we set active state only after starting service
                mWasActive = true;
            }
            else
            {
                onStartAdvertisingFailure("DNS-SD service is not available");
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a failure to open the socket, is reported as a start failure
            // instead of being thrown to the caller.
            onStartAdvertisingFailure("Failed with " + e.toString());
        }
    }

    void Stop()
    {
        // CUSTOM: don't stop a service that was never started
        if (mRegistrationListener == null)
            return;
        
        IntLog.d("DNSSD", "StopAdvertising");
        
        try  
        {
            if (mNsdManager != null)
            {
                // The listener is cleared only after a successful unregister call; if that call
                // throws, the listener and mWasActive stay as they were.
                mNsdManager.unregisterService(mRegistrationListener);
                mRegistrationListener = null;
            }
            mWasActive = false;
        }
        catch (Exception e)
        {
            IntLog.d("DNSSD", "Failed with " + e.toString());
        }
    }
    
    private void onStartAdvertisingSuccess(int port)
    {
        // Events reach native code as an ID, an event name and three string arguments, and any
        // unused arguments are empty strings.
        SDLMain.mcDiscoveryEvent(mID, "onStartAdvertisingSuccess", Integer.toString(port), "", "");
    }

    private void onStartAdvertisingFailure(String reason)
    {
        SDLMain.mcDiscoveryEvent(mID, "onStartAdvertisingFailure", reason , "", "");
    }

    private void onStopAdvertising()
    {
        SDLMain.mcDiscoveryEvent(mID, "onStopAdvertisingSuccess", "", "", "");
    }
}
