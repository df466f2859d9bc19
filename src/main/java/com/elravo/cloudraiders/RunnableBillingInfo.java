package com.elravo.cloudraiders;

// Sends one purchase to the game server. The request (the JSON ItemStateObserver builds) goes to the game,
// which holds the server connection; the game calls SDLMain.billingServerReceived(payid) when the server has
// acknowledged it, and the purchase is then marked as received by the server in the PurchaseDatabase.
class RunnableBillingInfo implements Runnable
{
	// How long to wait for the server acknowledgement before the purchase may be sent again
	static long SERVER_WAIT_MS = 30000;

	/**
	 * Shared by all instances, so each send gets a new id for the server acknowledgement to match.
	 */
	private static int mLastPayID = 0;

	public boolean working = false;

	public String mSKU;
	public String mOrderID;
	public String mDevPL;
	public String mPurchaseData;
	public String mSign;
	public String request;
	public String orderID;

	private int mPayID = 0;
	private boolean mReceived = false;

	public void run()
	{
		int payID;
		String sentOrderID;
		String sentRequest;
		String sentPayload;

		synchronized (this)
		{
			if (working)
			{
				// A run started while a send is waiting returns at once, so one purchase is never
				// sent twice in parallel.
				return;
			}
			working = true;
			mReceived = false;
			payID = ++mLastPayID;
			mPayID = payID;
			// Copied under the lock, so the send and the later database update use the same order.
			sentOrderID = orderID;
			sentRequest = request;
			sentPayload = mDevPL;
		}

		DeveloperPayload payload = DeveloperPayload.ParsePayload(sentPayload);
		IntLog.d("MC_dev", "RunnableBillingInfo: sending payment " + payID + " for order " + sentOrderID + " sku " + mSKU);
		SDLMain.mcPayedForItem(sentRequest, payID, payload.mType, payload.mCode);

		synchronized (this)
		{
			long until = System.currentTimeMillis() + SERVER_WAIT_MS;
			long left;
			// Loops because wait may return early. left is recomputed each time: a 30000 ms wait
			// woken at 12000 ms waits 18000 more.
			while (!mReceived && (left = until - System.currentTimeMillis()) > 0)
			{
				try
				{
					wait(left);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait and counts as no answer.
					break;
				}
			}

			if (mReceived)
			{
				IntLog.d("MC_dev", "RunnableBillingInfo: server received payment " + payID + " for order " + sentOrderID);
				SDLActivity.mSingleton.mPurchaseDatabase.serverReceivedItem(sentOrderID);
			}
			else
			{
				IntLog.d("MC_dev", "RunnableBillingInfo: no answer from server for payment " + payID + ", will retry");
			}
			// Cleared only after the outcome, so a retry can't start during the wait.
			working = false;
		}
	}

	// The game server has acknowledged the payment payid
	public void Received(int payid)
	{
		synchronized (this)
		{
			// Acknowledgements for an earlier payid, whose send already timed out, are ignored.
			if (!working || payid != mPayID)
			{
				IntLog.d("MC_dev", "RunnableBillingInfo: acknowledgement for payment " + payid + " that is not in flight");
				return;
			}
			mReceived = true;
			notifyAll();
		}
	}
}
