/*
 * Tracks whether a payment validation request is in flight.
 */
package com.jalnolix.gsgameplay.payments;

public enum UploadState
{
	None,
	Uploading,
	Error
}
