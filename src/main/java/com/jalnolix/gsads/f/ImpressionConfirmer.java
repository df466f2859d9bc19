/*
 * Reports ad impressions to a confirmation endpoint one at a time from a FIFO queue whose head is
 * removed only after the server answers OK. Each impression reaches GSAds twice through
 * OnImpressionConfirm, with 0 when queued and 1 once confirmed. The state goes from idle to
 * sending, to waiting after an error, and back again. Failures schedule a background retry with a
 * growing delay, while pause, resume and setCanLoad gate sending.
 */
package com.jalnolix.gsads.f;

import com.jalnolix.gsads.GSAds;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ImpressionConfirmer
{
	public GSAds ads;
	
	public ImpressionConfirmer(GSAds _ads)
	{
		ads = _ads;
		
		queue = new LinkedList<PendingImpression>();
		state = ConfirmState.CS_IDLE;
		online = true;
		
		canLoad = true;
	}
	
	public void enqueueImpression(String id, List<String> custom)
	{
		GSLogger.d("New Impression: " + id);
		// The first three custom values are passed, with "" for any missing; this runs before the
		// queue-limit check, so it happens even for dropped impressions.
		ads.OnImpressionConfirm(id, custom.size() > 0 ? custom.get(0) : "", custom.size() > 1 ? custom.get(1) : "", custom.size() > 2 ? custom.get(2) : "", 0);

		
		synchronized(queue)
		{
			
			// At CONFIRM_MAX_QUEUE entries the new impression is discarded, not queued.
			if(queue.size() >= AdsSettings.CONFIRM_MAX_QUEUE)
			{
				GSLogger.d("Confirm max queue reached");
				return;
			}
			
			queue.add(new PendingImpression(id, custom));
		}
		
		if(state == ConfirmState.CS_IDLE)
		{
			sendNext();
		}
	}
	
	public List<PendingImpression> queue;
	public ConfirmState state;
	
	public boolean canLoad;
	
	public boolean online;
	
	public void resume()
	{
		online = true;
		
		if(this.state == ConfirmState.CS_IDLE)
		{
			sendNext();
		}
	}
	
	public void pause()
	{
		online = false;
	}
	
	/**
	 * Retry delay in seconds, reset to CONFIRM_TIMEOUT after each confirmed impression.
	 */
	public int retryTimeout = AdsSettings.CONFIRM_TIMEOUT;
	
	public void scheduleRetry()
	{
		// The delay grows before the first sleep and is capped at five times the base; with a base
		// of 10 and a factor of 2, the waits are 20, 40, 50, 50 seconds.
		retryTimeout *= AdsSettings.CONFIRM_INC;
		if(retryTimeout > AdsSettings.CONFIRM_TIMEOUT * 5)
		{
			retryTimeout = AdsSettings.CONFIRM_TIMEOUT * 5;
		}
		
		GSLogger.d("Will retry in " + retryTimeout);
		
		(new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				try
				{
					Thread.sleep(retryTimeout * 1000);
				}
				catch(Exception e)
				{
					
				}
				
				// A pause during the sleep ends the retry loop in the idle state so resume can
				// restart it.
				if(online == false)
				{
					state = ConfirmState.CS_IDLE;
					return;
				}
				
				sendNext();
			}
		})).start();
	}
	
	public void setCanLoad(boolean can)
	{
		canLoad = can;
		if(canLoad && state == ConfirmState.CS_IDLE)
		{
			sendNext();
		}
	}
	
	public void sendNext()
	{	
		if(canLoad == false)
		{
			GSLogger.d("Can't send right now - can't load");
			state = ConfirmState.CS_IDLE;
			return;
		}
		
		
		
		// The head is only read here, not removed, so a failed send retries the same impression.
		PendingImpression pi = null;
		synchronized (queue) {
			
			if(queue.size()<=0)
			{
				GSLogger.d("Confirm queue empty");
				return;
			}
			
			pi = queue.get(0);
		}
		
		this.state = ConfirmState.CS_SENDING;
		
        String url = AdsSettings.CONFIRM_URL+"app=" + this.ads.GetProjectID();

        url += "&user=" + this.ads.GetUser().GetUserID();

        try
        {

	        JSONObject json = new JSONObject();
	        json.put("id",pi.impressionId);
	        json.put("user", this.ads.GetUser().GetUserID());

	        JSONObject jcustom = new JSONObject();
	        if(pi.customData.size() > 0)
	        	jcustom.put("c0", pi.customData.get(0));
	        
	        if(pi.customData.size() > 1)
	        	jcustom.put("c1", pi.customData.get(1));
	        

	        if(pi.customData.size() > 2)
	        	jcustom.put("c2", pi.customData.get(2));
	        
	        json.put("custom",jcustom);

	        url += "&q=" + GSUtils.Encode(json.toString());
        }
        catch(Exception e)
        {
        	// The request still goes out, carrying only the app and user parameters.
        	GSLogger.d("Failed to prepare confirm json");
        }
        
        GSLogger.d("Impression url: " + url);
        GSHTTPHelper helper = new GSHTTPHelper(url);
        helper.MakeRequest(true, new GSHTTPListener()
        {

			@Override
			public void OnError(String error) {
				GSLogger.d("Got error while impression: "  + error);
				
				state = ConfirmState.CS_WAITING;
				
				scheduleRetry();
			}

			@Override
			public void OnSuccess(String data) {
				try
				{
					JSONObject json = new JSONObject(data);
					data = json.getString("status");
				}
				catch(Exception e)
				{

				}
				
				// When the body is not JSON with a status field, data keeps the raw body, so a
				// plain OK body also counts as success.
				if(data.equals("OK") == false)
				{
					GSLogger.d("Impression failed: " + data);
					
					state = ConfirmState.CS_WAITING;
					
					scheduleRetry();
					return;
				}
				

				GSLogger.d("Impression recorded");
				
				synchronized(queue)
				{
					PendingImpression pi = queue.get(0);
					ads.OnImpressionConfirm(pi.impressionId, pi.customData.size() > 0 ? pi.customData.get(0) : "", pi.customData.size() > 1 ? pi.customData.get(1) : "", pi.customData.size() > 2 ? pi.customData.get(2) : "", 1);

					queue.remove(0);
				}
				
				retryTimeout = AdsSettings.CONFIRM_TIMEOUT;
				
				// More pending entries are sent straight away; the state stays sending until the
				// queue drains.
				if(queue.size() > 0)
					sendNext();
				else
					state = ConfirmState.CS_IDLE;
			}
		});
		
	}
	
	enum ConfirmState
	{
		CS_IDLE,
		CS_SENDING,
		CS_WAITING
	}

}
