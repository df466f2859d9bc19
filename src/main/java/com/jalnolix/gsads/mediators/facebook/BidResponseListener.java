/*
 * Turns the bid endpoint's HTTP reply into an auction outcome for the task's bidder. Transport
 * errors and any parse exception go to onBidFailed; otherwise the win and loss URLs are stored on
 * the bidder, and either a loss reported earlier is sent now or the price and ad markup go to the
 * auction.
 */
package com.jalnolix.gsads.mediators.facebook;

import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;

import org.json.JSONArray;
import org.json.JSONObject;

class BidResponseListener implements GSHTTPListener {

	final BidRequestTask task;
	
	BidResponseListener(BidRequestTask t) {
		task = t;
	}

	@Override
	public void OnError(String error) {
		GSLogger.d("On got error: "+error);
		task.auction.onBidFailed(task.bidder, error);
	}

	@Override
	public void OnSuccess(String response) {
		GSLogger.d("On got response: "+response);
		try {

		    //parse result
		    JSONObject jo = new JSONObject(response);
		    // Only seatbid[0].bid[0] is read; a missing key or an empty array throws and ends in
		    // the catch as a failed bid.
		    JSONArray seatbid = jo.getJSONArray("seatbid");
		    JSONObject bid1 = seatbid.getJSONObject(0);
		    JSONArray bid2 = bid1.getJSONArray("bid");
		    JSONObject bid = bid2.getJSONObject(0);
		
		    // Truncated to hundredths when announced, so 1.239 becomes 123.
		    double price = bid.getDouble("price");
		    
		    task.bidder.winUrl = bid.getString("nurl");
		    task.bidder.lossUrl = bid.getString("lurl");		    
		    String bidToken = bid.getString("adm");
		    
		    GSLogger.d("FB Result: "+price+" adm: "+bidToken+" urls: "+task.bidder.winUrl+" / "+task.bidder.lossUrl);
		    
		    //Check if loss was pending
		    if (task.bidder.lossUrl != null && task.bidder.lossPending)
		    {
		    	// A loss reported before this reply arrived could not be sent because no loss URL
		    	// existed yet; it goes out now with the saved reason, and the bid is not
		    	// announced.
		    	task.bidder.reportStatus(task.bidder.lossReason); return;
		    }
		    
		    //announce result, price passed in hundredths
		    task.auction.onBidResult(task.bidder, (int)(price*100.0), bidToken);
		    
		} catch (Exception e) {
			GSLogger.d("On got error: "+e.getMessage());
			task.auction.onBidFailed(task.bidder, e.getMessage());
		}
	}

}
