/*
 * Project id, sender id, sender URI and attribution strings, kept as public static fields of a
 * package-private class so only this package reaches them.
 */
package com.elravo.cloudraiders;

class ConstsGIAds
{
	public static String mRef_GIAds_ProjectId = "YOUR_GIADS_PROJECT_ID";
	public static String mRef_GIAds_AwsSenderId = "YOUR_GIADS_AWS_SENDER_ID";
	public static String mRef_GIAds_AwsSenderUri = "YOUR_GIADS_AWS_SENDER_URI";
	public static String mRef_GIAds_AttributionSoomla = "YOUR_GIADS_ATTRIBUTION_SOOMLA";
}
