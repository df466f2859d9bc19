package com.jalnolix.gsmagic;

import org.json.JSONObject;

/**
 * GSMagic posts both callbacks to the activity's UI thread. OnTreatReceived gets an empty object
 * when the response is not valid JSON.
 */
public interface GSMagicListener
{
	/**
	 * This callback is called in case the connection succeeded and it received treatment data,
	 * including valid information about treatment settings
	 *
	 * @param treat_id
	 * 		The ID of the requested treat.
	 * @param data
	 * 		A JSON object containing the treatment settings.
	 */
	void OnTreatReceived(String treat_id, JSONObject data);

	/**
	 * This callback is called in case the connection to the server failed, now valid information was received
	 *
	 * @param treat_id
	 * 		The ID of the requested treat.
	 * @param reason
	 * 		An error message indicating the cause for failure.
	 */
	void OnTreatFailed(String treat_id, String reason);
}
