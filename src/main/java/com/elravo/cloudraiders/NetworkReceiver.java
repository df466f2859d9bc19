/*
 * Tracks connectivity in two static fields that persist across broadcasts: whether a connected
 * network was last seen, and the type name of the last active network. On each broadcast it
 * queries the active network through the running activity, then tells native code about a connect
 * or disconnect change or a network-type change, once SDLMain reports native initialisation.
 */
package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkReceiver extends BroadcastReceiver
{
	/**
	 * Starts true, so a first broadcast while offline counts as a change to disconnected.
	 */
	static boolean wasConnected = true;
	static String lastNetwork;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		IntLog.d("STM_dev", "NetworkReceiver connection event");
		if (SDLActivity.mSingleton == null)
		{
			IntLog.e("STM_dev", "NetworkReceiver ignoring, there is no application");
			return;
		}

		// Both flags stay false if the lookup throws, which is treated the same as having no
		// network.
		boolean isConnected = false, isChanged = false;
		try
		{
			ConnectivityManager cm = (ConnectivityManager) SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo n = cm.getActiveNetworkInfo();
			if (n != null)
			{
				if (lastNetwork != null && lastNetwork.equals(n.getTypeName()))
				{
					isChanged = false;
				} else
				{
					lastNetwork = n.getTypeName();
					isChanged = true;
				}
				IntLog.d("STM_dev", "NetworkReceiver network " + n.getTypeName() + " state is: " + n.getDetailedState());
				if (n.getState() == NetworkInfo.State.CONNECTED)
				{
					isConnected = true;
				}
			}
			else
			{
				IntLog.e("STM_dev", "NetworkReceiver there is no network");
			}
		} catch (SecurityException e)
		{
			IntLog.e("STM_dev", "NetworkReceiver cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
		} catch (Exception e)
		{
			IntLog.e("STM_dev", "NetworkReceiver exception");
		}

		if (isConnected != wasConnected)
		{
			IntLog.d("STM_dev", "NetworkReceiver connection changed to " + (isConnected ? "available" : "disconnected"));
			if (SDLMain.mainInit)
			{
				SDLMain.mcOnConnectionChanged(isConnected);
			}
			// Updated even when native code is not yet initialised, so that transition is not
			// reported later.
			wasConnected = isConnected;
		}

		if (isChanged)
		{
			IntLog.d("STM_dev", "NetworkReceiver connected network has changed");
			if (SDLMain.mainInit)
			{
				SDLMain.mcOnNetworkChanged();
			}
		}
	}
}
