package com.elravo.cloudraiders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Play's install referrer (com.android.vending.INSTALL_REFERRER): kept where jni_getRef reads it
// and handed to EventCall, which jni_getRef2 and jni_getReferral read
public class ReferrerReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String referrer = intent.getStringExtra("referrer");
		// commit writes synchronously, so the value is stored before SetRef runs. The referrer is
		// null when the extra is missing.
		context.getSharedPreferences("Referrer_settings", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
		EventCall.SetRef(referrer, context);
	}
}
