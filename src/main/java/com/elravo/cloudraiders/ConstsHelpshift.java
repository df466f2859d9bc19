/*
 * Key, domain and app id strings in static fields that code in this package can read or change.
 */
package com.elravo.cloudraiders;

class ConstsHelpshift
{
	public static String mRef_HelpShift_Key = "YOUR_HELPSHIFT_API_KEY";
	public static String mRef_HelpShift_Domain = "YOUR_HELPSHIFT_DOMAIN";
	public static String mRef_HelpShift_App = "YOUR_HELPSHIFT_APP_ID";
}
