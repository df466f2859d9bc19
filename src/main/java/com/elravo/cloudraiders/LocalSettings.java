/*
 * Reads and writes string and int values in the activity's private SharedPreferences file
 * "MCSettings". Every error is caught and logged, including a missing activity. Getters then
 * return the default.
 */
package com.elravo.cloudraiders;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalSettings {
	public static void SetSetting(String name, String value)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(name, value);
		  	// commit writes synchronously; its boolean result is not checked.
		  	editor.commit();
		}
		catch (Exception e){
			IntLog.d("MC", "Save param failed: "+e.toString());		
		}
	}
	
	public static String GetSetting(String name, String defVal)
	{
		String res = defVal;
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);		
			// A key stored with a different type throws ClassCastException, which is caught, so
			// defVal is returned.
			res = settings.getString(name, defVal);		  	
		}
		catch (Exception e)	{
			IntLog.d("MC", "Save param failed: "+e.toString());		
		}
		return res;
	}
	
	public static void SetSetting(String name, int value)
	{
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(name, value);
		  	editor.commit();		  			  	
		}
		catch (Exception e) {
			IntLog.d("MC", "Save param failed: "+e.toString());		
		}
	}
		
	public static int GetSetting(String name, int defVal)
	{
		int res = defVal;
		try
		{
			SharedPreferences settings = SDLActivity.mSingleton.getSharedPreferences("MCSettings", Context.MODE_PRIVATE);				
			// As with strings, a key stored as another type falls back to defVal.
			res = settings.getInt(name, defVal);			  	
		}
		catch (Exception e)	{
			IntLog.d("MC", "Save param failed: "+e.toString());		
		}
		return res;
	}
}
