/*
 * Holds one scheduled notification's text, category, trigger, repeat, sound, fire time and
 * payload.
 */
package com.jalnolix.gsnotifications;

import java.util.HashMap;

class NotificationRequest
{
	public String text;
	public int type;//category
	public int trigger;
	public int repeat;
	public int sound;
	public long fireTime;

	HashMap<String, String> payload;
}
