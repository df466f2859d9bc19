/*
 * Holds one key string in a public static field of a package-private class, readable and
 * reassignable by this package.
 */
package com.elravo.cloudraiders;

class ConstsAppsflyer
{
	public static String mRef_AppsFlyer = "YOUR_APPSFLYER_KEY";
}
