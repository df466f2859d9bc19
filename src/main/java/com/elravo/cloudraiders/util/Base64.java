/*
 * Wraps android.util.Base64 with the DEFAULT flags, so encoded output is padded and broken into
 * lines.
 */
package com.elravo.cloudraiders.util;

public class Base64
{
	public static String encode(byte[] source)
	{
		return android.util.Base64.encodeToString(source, android.util.Base64.DEFAULT);
	}

	public static byte[] decode(String s) throws IllegalArgumentException
	{
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
