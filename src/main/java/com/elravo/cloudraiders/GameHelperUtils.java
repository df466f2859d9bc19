/*
 * Turns Play services ConnectionResult codes into readable names for logs and for
 * SignInFailureReason.toString.
 */
package com.elravo.cloudraiders;

import com.google.android.gms.common.ConnectionResult;

// Helpers for GameHelper and the other Play services users
class GameHelperUtils
{
	/**
	 * Known codes come back as the name with the value in brackets, e.g.
	 * ConnectionResult.NETWORK_ERROR as "NETWORK_ERROR(" plus its value plus ")"; any other code
	 * as "Unknown error code " followed by the number.
	 */
	static String errorCodeToString(int errorCode)
	{
		switch (errorCode)
		{
			case ConnectionResult.SUCCESS:
				return "SUCCESS(" + errorCode + ")";
			case ConnectionResult.SERVICE_MISSING:
				return "SERVICE_MISSING(" + errorCode + ")";
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				return "SERVICE_VERSION_UPDATE_REQUIRED(" + errorCode + ")";
			case ConnectionResult.SERVICE_DISABLED:
				return "SERVICE_DISABLED(" + errorCode + ")";
			case ConnectionResult.SIGN_IN_REQUIRED:
				return "SIGN_IN_REQUIRED(" + errorCode + ")";
			case ConnectionResult.INVALID_ACCOUNT:
				return "INVALID_ACCOUNT(" + errorCode + ")";
			case ConnectionResult.RESOLUTION_REQUIRED:
				return "RESOLUTION_REQUIRED(" + errorCode + ")";
			case ConnectionResult.NETWORK_ERROR:
				return "NETWORK_ERROR(" + errorCode + ")";
			case ConnectionResult.INTERNAL_ERROR:
				return "INTERNAL_ERROR(" + errorCode + ")";
			case ConnectionResult.SERVICE_INVALID:
				return "SERVICE_INVALID(" + errorCode + ")";
			case ConnectionResult.DEVELOPER_ERROR:
				return "DEVELOPER_ERROR(" + errorCode + ")";
			case ConnectionResult.LICENSE_CHECK_FAILED:
				return "LICENSE_CHECK_FAILED(" + errorCode + ")";
			default:
				return "Unknown error code " + errorCode;
		}
	}
}
