/*
 * Lists the three ad kinds: rewarded, preroll and webview.
 */
package com.jalnolix.gsads.g;

public enum AdType
{
	REWARDED,
	PREROLL,
	WEBVIEW
}
