/*
 * States an ad load passes through, from initialisation to video ready or failure.
 */
package com.jalnolix.gsads.g;

public enum LoadState
{
	NONE,
	INITING,
	NO_FILL,
	ERROR_LOAD,
	LOADING,
	HAS_VIDEO,
	FAILED_TO_INIT
}
