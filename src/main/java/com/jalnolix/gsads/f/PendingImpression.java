/*
 * A queued impression: its id plus the custom values sent as c0 to c2.
 */
package com.jalnolix.gsads.f;

import java.util.List;

public class PendingImpression
{
	public PendingImpression(String id, List<String> custom)
	{
		impressionId = id;
		customData = custom;
	}
	
	public String impressionId;
	public List<String> customData;
}
