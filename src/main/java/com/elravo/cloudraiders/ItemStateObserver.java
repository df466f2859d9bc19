/*
 * Runs a background loop that forwards stored purchases to a game server. After a 5-second delay,
 * it makes one pass per second while running and SDLActivity.processPayments are true. A pass
 * works only if SDLMain.mainInit is set. It fetches one record, marks it as received by the user
 * and, if the server has not got it and no upload is running, builds a JSON request. The request
 * is made from the developer payload plus the record fields and is sent by serverRunner on a new
 * thread.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

class ItemStateObserver implements Runnable
{
	public boolean running = true;
	public boolean received = false;
	public boolean updateUser = true;
	/**
	 * One RunnableBillingInfo is reused for every upload. Its working flag, read under its lock,
	 * stops a second upload from starting while one runs.
	 */
	public RunnableBillingInfo serverRunner = new RunnableBillingInfo();
	
	public void run()
    {
        try
        {
        	Thread.sleep(5000);
        }catch(Exception ex){}
        
       
        while (running && SDLActivity.processPayments)
        {
        	if (SDLMain.mainInit)
        	{
        		PurchaseDatabase.FileDBRecord item = null;
        		try
        		{
            		if (SDLActivity.mSingleton.mPurchaseDatabase!=null)
            		{
            			// A query failure is swallowed, leaving item null so the pass does
            			// nothing.
            			item = SDLActivity.mSingleton.mPurchaseDatabase.queryAllPurchasedItems(updateUser);
            		}
        		}
        		catch (Exception e)
        		{
        		}
        		
        		if (item!=null)
        		{
        			IntLog.d("MC_dev", "ItemStateObserver database has a row:" + item);
        			
        			int userReceived = item.userRecv;
        	        int serverReceived = item.serverRecv;
        	        String orderId = item.orderID;
        	        String productId = item.productID;
        	        String developerPayload = item.developerPayload;
        	        String purchaseTime= item.purchaseTime;
        	        String purchaseState = item.state;
        	        String purchaseData = item.mPurchaseData;
        	        String purchaseSign = item.mPurchaseSign;
        	        
        	        try
        	        {
        	        	IntLog.d("MC_dev", "ItemStateObserver row orderID " + orderId + " itemID " + productId 
        	        			+ " developerPayload " + developerPayload
        	        			+ " status " + purchaseState + " status2: " + Consts.PurchaseState.CANCELED.ordinal());
        	        } catch (Exception e) {}
        	        
        	        if (userReceived==0)
        	        {
        	        	// Marks the order as delivered to the player before any server upload.
        	        	SDLActivity.mSingleton.mPurchaseDatabase.userReceivedItem(orderId);
        	        }
        	        
        			synchronized (serverRunner)
        	        {	
        	        	// While an upload is in progress the record is treated as already sent, so
        	        	// it is not sent twice at once.
        	        	if (serverRunner.working)
        	        	{
        	        		serverReceived = 1;
        	        	}
        	        }
        	        
        	        if (serverReceived==0)
        	        {
        	        	JSONObject request;
        	        	
        	        	IntLog.d("MC_dev", "ItemStateObserver server update");
        	        	
        	        	DeveloperPayload payload = DeveloperPayload.ParsePayload(developerPayload);	        	
        	        	// With an invalid payload nothing is sent on this pass; only an error is
        	        	// logged.
        	        	if (payload.isValid)
        	        	{
        	        		try
        	        		{
        	        			
        	        			IntLog.d("payitem", "itemid: "+productId+" type: "+payload.mType+" code: "+payload.mCode);
        	        	
        	        			String androidId = android.provider.Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(),
        	    	                    android.provider.Settings.Secure.ANDROID_ID);
        	        			
        	        			// Starts from the game's JSON in the payload; the keys below are
        	        			// added to it or overwrite it.
        	        			request = new JSONObject(payload.mJsonGame);
        	        			// "test" is set to 1 in three cases: an empty order id, an order
        	        			// id containing the developer cheat marker, or a cancelled state.
        	        			if (orderId.length()==0)
        	        			{
        	        				request.put("test", 1);
        	        			}
        	        			request.put("SID",androidId);
        	        			request.put("sku",productId);
        	        			request.put("type",payload.mType);
        	        			request.put("code",payload.mCode);
        	        			request.put("amount",payload.mAmount);
        	        			request.put("cents",payload.mCents);
        	        			request.put("transaction_id",orderId);
        	        			request.put("timestamp",purchaseTime);
        	        			if (payload.mJsonMarket.length()!=0)
        	        			{
        	        				IntLog.d("payitem", "Have market receipt: "+payload.mJsonMarket);
        	        				request.put("receipt", payload.mJsonMarket);
        	        			}
        	        			if (payload.mRealCurrencyName!=null)
        	        			{
        	        				if (!payload.mRealCurrencyName.equals(""))
        	        				{
        	        					request.put("currency",payload.mRealCurrencyName);
        	        					IntLog.d("MC_dev", "Statistic to server: Added real currency: "+payload.mRealCurrencyName);
        	        				}
        	        			}
        	        			
        	        			if (orderId.contains("developer_cheat_payment_"))
        	        			{
        	        				request.put("test",1);
        	        			}
        	        			
        	        			// The stored state is a string, so it is compared with the ordinal
        	        			// as a decimal string.
        	        			if (purchaseState.equals(""+Consts.PurchaseState.CANCELED.ordinal()))
        	        			{
        	        				request.put("test",1);
        	        			}
        	        			
        	        			try
        	        			{
	        	        			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
	        	 
	        	        			// The guid key is added only when one has been saved in the
	        	        			// "MyCountry_guid" preferences.
	        	        			String guidLocal = settings.getString("MC_guid", null);
	        	        			if (guidLocal!=null)
	        	        			{
	        	        				request.put("guid",guidLocal);
	        	        			}
	        	        			
        	        			}
        	        			catch (Exception e){}
        	        			
        	        			IntLog.d("fortumo", "!!!! Sent to server: "+request.toString());
        	        			
        	        			// These fields are read by the new thread, so they are set before
        	        			// start.
        	        			serverRunner.mSKU = productId;
        	        			serverRunner.mOrderID = orderId;
        	        			serverRunner.mDevPL = developerPayload;
        	        			serverRunner.mPurchaseData = purchaseData;
        	        			serverRunner.mSign = purchaseSign;
        	        			serverRunner.request = request.toString();
        	        			serverRunner.orderID = orderId;
        	        			new Thread(serverRunner).start();
        	        		}
        	        		catch(Exception ex){}
        	        	}
        	        	else
        	        	{
        	        		IntLog.e("MC_dev", "Invalid developer payload: "+developerPayload);
        	        	}
        	        }
        		}
        		
        		// Flips only on passes where mainInit is set, so queries alternate their
        		// updateUser argument.
        		updateUser = !updateUser;
        	}
        	
        	//go to sleep
        	try
            {
            	Thread.sleep(1000);
            }catch(Exception ex){}
        }
    }
	
}
