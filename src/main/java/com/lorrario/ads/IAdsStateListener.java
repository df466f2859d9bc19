/*
 * Callbacks that showVideo makes when a video starts and when it ends.
 */
package com.lorrario.ads;

public interface IAdsStateListener
{
	void handleVideoStarted(String slotName);
	/**
	 * result is true only for a finished video; reason receives showVideo's rewardSubItem.
	 */
	void handleVideoFinished(boolean result, String slotName, String rewardId, int amount, String reason);
}
