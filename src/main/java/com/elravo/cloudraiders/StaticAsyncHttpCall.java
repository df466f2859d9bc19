/*
 * Sends a one-off HTTP GET on a background thread and logs the outcome. Only when waitAnswer is
 * true does it call HandleOk or HandleFailed, which here only log.
 */
package com.elravo.cloudraiders;

import java.net.HttpURLConnection;
import java.net.URL;

public class StaticAsyncHttpCall extends Thread{
	private StaticAsyncHttpCall(String s,boolean b){
		url = s;
		waitAnswer = b;
	}
	
	protected void HandleOk()
	{
		IntLog.d("MC_req", "EventCall: HandleOk");	
	}
	
	protected void HandleFailed()
	{
		IntLog.d("MC_req", "EventCall: HandleFailed (url: "+url+")");
	}
	
	public static void Request(String s,boolean b){
		IntLog.d("MC_req", "EventCall: Request: "+s);		
		// An empty URL is ignored, and s must not be null because it is dereferenced here.
		if(s.equalsIgnoreCase(""))
			return;
		
		StaticAsyncHttpCall aic = new StaticAsyncHttpCall(s,b);
		// The instance is itself a Thread but is run as the Runnable of a new Thread.
		Thread thr = new Thread(aic);
		thr.start();
	}
	
	private boolean waitAnswer;
	private String url;
	
	@Override
	public void run() {
		
		IntLog.d("MC_req", "EventCall: Run ok!");
		HttpURLConnection connection = null;

		try {
			URL url = new URL(this.url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Only a connect timeout is set; reading the response has no timeout here.
			connection.setConnectTimeout(10000);
			connection.connect();        
			connection.getContent();
			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				IntLog.d("MC_req", "EventCall: Failed with code: "+connection.getResponseCode());
				if(waitAnswer)
					HandleFailed();
			}
				
			else
			{
				IntLog.d("MC_req", "EventCall: Success");
				if(waitAnswer)
					HandleOk();
			}
		
		} catch (Exception ex) {
			IntLog.d("MC_req", "EventCall: Failed with: "+ex.toString());
			if(waitAnswer)
				HandleFailed();
		}
		finally
		{
			if (connection != null)
			{
				// Runs on both the success and the exception path, so the connection is always
				// released.
				connection.disconnect();
			}
		}		
	}
}
