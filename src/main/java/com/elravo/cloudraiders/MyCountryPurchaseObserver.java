package com.elravo.cloudraiders;

import android.os.Handler;

// Observer of purchase state changes; the handler is the UI thread's, where changes are posted
class MyCountryPurchaseObserver
{
	/**
	 * Handler that changes are posted on; set once in the constructor and never reassigned.
	 */
	private final Handler mHandler;

	public MyCountryPurchaseObserver(Handler handler)
	{
		mHandler = handler;
	}
}
