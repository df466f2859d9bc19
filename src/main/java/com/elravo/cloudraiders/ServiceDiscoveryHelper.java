/*
 * Browses the local network for DNS-SD TCP services of one type through NsdManager, resolves those
 * whose names contain a base name, and forwards the results to native code as events tagged with
 * the helper's ID. Start creates one DiscoveryListener and begins discovery. Each matching service
 * that is found gets its own ResolveListener, and a resolved service is reported with its name,
 * host address and port. Stop ends discovery, and OnStop and OnStart use mWasActive to pause
 * discovery and resume it only if it had been started. Every listener callback runs asynchronously
 * after Start returns.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdManager.ResolveListener;
import android.net.nsd.NsdServiceInfo;

class ServiceDiscoveryHelper
{
    private SDLActivity mActivity = null;
    private int mID = 0;
    private String mBaseServiceName = null;
    private String mServiceType = null;
    /**
     * Non-null while discovery is running or pending; Stop returns early when it is null, and a
     * failed start clears it.
     */
    private DiscoveryListener mDiscoveryListener = null;
    private NsdManager mNsdManager = null;
    private boolean mWasActive = false;
    
    ServiceDiscoveryHelper(SDLActivity activity, int id, String baseServiceName, String serviceType)
    {
        IntLog.d("DNSSD", "Starting discovery service");
        mActivity = activity;
        mID = id;
        mBaseServiceName = baseServiceName;
        // Stored with the TCP suffix because onServiceFound compares it against the reported type;
        // for example, "_foo" becomes "_foo._tcp.".
        mServiceType = serviceType + "._tcp.";
        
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
        // Ends any running discovery first, so only one listener is active at a time.
        Stop();
        
        try
        {
            IntLog.d("DNSSD", "StartDiscovery");
            
            mDiscoveryListener = new DiscoveryListener()
            {
                @Override
                public void onDiscoveryStarted(String regType)
                {
                    IntLog.d("DNSSD", "onDiscoveryStarted" );
                    
                    // Success is reported when the framework confirms that discovery started, not
                    // when discoverServices returns.
                    onDiscoverySuccess();
                }

                @Override
                public void onServiceFound(NsdServiceInfo service)
                {
                    IntLog.d("DNSSD", "onServiceFound " + service.getServiceName() + " " + service.getServiceType());
                    
                    // This is an exact string match, so the stored type, including its "._tcp."
                    // suffix, must equal the type the framework reports.
                    if (!service.getServiceType().equals(mServiceType)) {
                        IntLog.d("DNSSD", "wrong type " + service.getServiceType() + " (expected " + mServiceType + ")");
                    } else
                    {
                        // This is a substring match: with a base name of "Raiders", a service
                        // named "Raiders (2)" also counts as a peer.
                        if (service.getServiceName().contains(mBaseServiceName))
                        {
                            IntLog.d("DNSSD", "found peer" );
                            // A new listener is created for each found service, so several
                            // resolves never share one listener.
                            ResolveListener resolveListener = new ResolveListener()
                            {
                                @Override
                                public void onServiceResolved(NsdServiceInfo serviceInfo)
                                {
                                    IntLog.d("DNSSD", "onServiceResolved " + serviceInfo.getServiceName() + serviceInfo.getHost().getHostAddress() + " " + serviceInfo.getPort());
                                    // The service name serves as the endpoint ID, the same ID that
                                    // onEndpointLost sends later.
                                    onEndpointFound(serviceInfo.getServiceName(), serviceInfo.getHost().getHostAddress(), serviceInfo.getPort());
                                }

                                @Override
                                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
                                {
                                    // A failed resolve is only logged, so native code never hears
                                    // about that service.
                                    IntLog.d("DNSSD", "onResolveFailed");
                                }
                                
                            };
                            // mNsdManager is assigned before discoverServices is called, so it is
                            // already set by the time this callback runs.
                            mNsdManager.resolveService(service, resolveListener);
                        }
                    }
                }
                
                @Override
                public void onServiceLost(NsdServiceInfo service)
                {
                    IntLog.d("DNSSD", "onServiceLost");
                    
                    // A lost service is reported by its name only, without being resolved.
                    if (service != null)
                        onEndpointLost(service.getServiceName());
                }

                @Override
                public void onDiscoveryStopped(String regType)
                {
                    IntLog.d("DNSSD", "onDiscoveryStopped");
                }

                @Override
                public void onStartDiscoveryFailed(String serviceType, int errorCode)
                {
                    IntLog.d("DNSSD", "onStartDiscoveryFailed");
                    try
                    {
                        // Releases the listener from the framework, which throws
                        // IllegalArgumentException if it is not registered; that exception is
                        // caught and logged.
                        mNsdManager.stopServiceDiscovery(this);
                    }
                    catch (IllegalArgumentException e)
                    {
                        IntLog.d("DNSSD", "Failed with " + e.toString());
                    }
                    // Clearing the listener makes a later Stop return early and lets Start create
                    // a fresh listener.
                    mDiscoveryListener = null;
                    
                    // CUSTOM: nothing is reported here - discovery was never entered, so it can be tried again later
                }

                @Override
                public void onStopDiscoveryFailed(String serviceType, int errorCode)
                {
                    IntLog.d("DNSSD", "onStopDiscoveryFailed");
                    
                    // CUSTOM: nothing is reported here - discovery is still running after this failure
                }
            };
            
            mNsdManager = (NsdManager)mActivity.getSystemService(Context.NSD_SERVICE);
            
            if(mNsdManager != null)
            {
                IntLog.d("DNSSD", "discovering");
                // Discovery runs asynchronously, and its outcome arrives through
                // onDiscoveryStarted or onStartDiscoveryFailed.
                mNsdManager.discoverServices(mServiceType, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
                
                // CUSTOM: we set active state only after starting service
                mWasActive = true;
            }
            else
            {
                onDiscoveryFailure("DNS-SD service is not available");
            }
        }
        catch (Exception e)
        {
            // Any exception thrown while starting is reported to native code as a discovery
            // failure.
            onDiscoveryFailure("Failed with " + e.toString());
        }
    }

    void Stop()
    {
        // CUSTOM: don't stop a service that was never started
        if (mDiscoveryListener == null)
            return;
            
        IntLog.d("DNSSD", "StopDiscovery");
        
        try  
        {
            if (mNsdManager != null)
            {
                // If stopServiceDiscovery throws, the listener and mWasActive are left unchanged.
                mNsdManager.stopServiceDiscovery(mDiscoveryListener);
                mDiscoveryListener = null;
            }
            
            mWasActive = false;
        }
        catch (Exception e)
        {
            IntLog.d("DNSSD", "Failed with " + e.toString());
        }
    }
    
    private void onDiscoverySuccess()
    {
        SDLMain.mcDiscoveryEvent(mID, "onDiscoverySuccess", "", "", "");
    }
    
    private void onDiscoveryFailure(String reason)
    {
        SDLMain.mcDiscoveryEvent(mID, "onDiscoveryFailure", reason, "", "");
    }

    private void onEndpointFound(String id, String ip, int port)
    {
        // The port is sent as a decimal string, because every event argument is a string.
        SDLMain.mcDiscoveryEvent(mID, "onEndpointFound", id, ip, Integer.toString(port));
    }

    private void onEndpointLost(String id)
    {
        SDLMain.mcDiscoveryEvent(mID, "onEndpointLost", id, "", "");
    }
}
