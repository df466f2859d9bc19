/*
 * Test hook whose throwIfForced throws only when the given mode equals the forced mode, which
 * starts as WORK_FINE.
 */
package com.jalnolix.gsads.g;

public class FailureSimulator
{
	public static enum FailureMode
	{
		WORK_FINE,
		AUCTION_FAIL_TIMEOUT,
		AUCTION_FAIL_NETWORK,
		FAIL_VIDEO_PLAY
	}
	
	private static FailureMode forcedFailure = FailureMode.WORK_FINE;
	
	public static void throwIfForced(FailureMode mode) throws Exception
	{
		if(mode != forcedFailure)
			return;
		
		throw new Exception("Failed due to test: " + mode);
	}
}
