/*
 * Keeps a referrer id in a static field and saves it in the "EventCall_Save" preferences, so
 * GetRef returns the last saved value even after a restart.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;

public class EventCall 
{
	protected static String REF_ID = "";
	
	public static void SetRef(String str, Context cont)
	{	
		IntLog.d("MC_dev", "Got refferer:" + str );
		if( str != null)
		{
			// Keeps only the text before the first '&', so "abc&x=1" becomes "abc".
			REF_ID = str.split("\\&")[0];
			SaveParams(cont);
		}
		else
		{
			// A null referrer clears the field in memory without saving it, so the next GetRef
			// reloads the stored value.
			REF_ID = "";
		}
	}
	
	public static String GetRef()
	{
		LoadParams();
		return REF_ID;
	}
	
	private static void SaveParams(Context cont)
	{
		try
		{
			SharedPreferences sharedPreferences;
			if( cont != null )
			{
				sharedPreferences = cont.getSharedPreferences("EventCall_Save",Context.MODE_PRIVATE);
			}
			else
			{
				sharedPreferences = SDLActivity.mSingleton.getSharedPreferences("EventCall_Save",Context.MODE_PRIVATE);
			}
			
			SharedPreferences.Editor prefe = sharedPreferences.edit();
			prefe.putString("REF_ID", REF_ID);
			prefe.commit();
		}
		catch(Exception e )
		{
			IntLog.d("MC_dev", "Save param failed: " + e.toString() );
		}
	}
	
	private static void LoadParams()
	{
		try
		{
			SharedPreferences sharedPrefs = SDLActivity.mSingleton.getSharedPreferences("EventCall_Save", Context.MODE_PRIVATE);

			// The in-memory value is used when nothing is stored. Any failure, such as the
			// activity singleton not being set yet, is logged and leaves the value unchanged.
			REF_ID = sharedPrefs.getString( "REF_ID", REF_ID );
		}
		catch(Exception e )
		{
			IntLog.d("MC_dev", "Load param failed: " + e.toString() );
		}
	}
	
}
