/*
 * Holds one scheduled notification: its text, a type code, the delay in seconds and the absolute
 * fire time, which the constructor computes from the clock when the object is created.
 */
package com.elravo.cloudraiders;

public class MyNotification
{
	private String	mText;
	private long	mDelay;
	private long	mTime;
	private int		mType;
	
	public MyNotification(String text, long delay, int type)
	{
		setText(text);
		setDelay(delay);
		mType = type;
		// The delay is in seconds. For example, 30 gives the current time plus 30000 ms, as epoch
		// milliseconds.
		long timeFinal = System.currentTimeMillis() + delay * 1000;
		IntLog.d("MC_dev", "adding notifications: " + text + ", " + "delay " + delay + ", time: " + timeFinal);
		setTime(timeFinal);
	}

	public long getTime()
	{
		return mTime;
	}

	public void setTime(long time)
	{
		this.mTime = time;
	}

	public String getText()
	{
		return mText;
	}

	public void setText(String text)
	{
		this.mText = text;
	}

	public long getDelay()
	{
		return mDelay;
	}

	public int getType()
	{
		return mType;
	}

	public void setDelay(long delay)
	{
		this.mDelay = delay;
	}
} // class
