package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalnolix.gsnotifications.GSNotifications;

// Receives the local notification alarms that pushStart schedules through GSNotifications.FlushNotifications
public class BillingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		IntLog.d("MC_dev", "BillingReceiver: received " + intent);
		// Every intent, whatever its action, is handed on to GSNotifications unchanged.
		GSNotifications.OnReceive(context, intent);
	}
}
