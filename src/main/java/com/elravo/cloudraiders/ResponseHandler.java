package com.elravo.cloudraiders;

// Keeps the observer that billing responses are sent to while the activity is started
class ResponseHandler
{
	private static MyCountryPurchaseObserver sPurchaseObserver;

	public static synchronized void register(MyCountryPurchaseObserver observer)
	{
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(MyCountryPurchaseObserver observer)
	{
		// Clears only if this same observer is still registered, so an old unregister can't drop a
		// newer registration.
		if (sPurchaseObserver == observer)
		{
			sPurchaseObserver = null;
		}
	}
}
