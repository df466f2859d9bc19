/*
 * Key and secret strings in public static fields that any class in this package can read or
 * reassign.
 */
package com.elravo.cloudraiders;

class ConstsDev2dev
{
	public static String mRef_Dev2DevKey = "YOUR_DEV2DEV_KEY";
	public static String mRef_Dev2DevSecret = "YOUR_DEV2DEV_SECRET";
}
