/*
 * Passes messages to android.util.Log only for levels switched on by SetLogLevel, and nothing is
 * logged until then. Each short method forwards to logTyped with its level index.
 */
package com.elravo.cloudraiders;

import android.util.Log;

public class IntLog {
	
	/**
	 * Indexed by the LOG_ constants below, and all levels start off.
	 */
	public static boolean[] logEnabled = {false,false,false,false,false};
	
	public static final int LOG_D = 0;
	public static final int LOG_V = 1;
	public static final int LOG_I = 2;
	public static final int LOG_W = 3;
	public static final int LOG_E = 4;
	
	public static void SetLogLevel(String lvlStr){
		// Takes dash-separated letters, e.g. "d-e" enables debug and error. Unknown letters are
		// ignored, and levels are only switched on, never off. A null string throws.
		String[] levels = lvlStr.split("-");
		
		for (int i=0; i<levels.length; ++i){
			if ( levels[i].equals("d") ) logEnabled[LOG_D] = true;
			if ( levels[i].equals("v") ) logEnabled[LOG_V] = true;
			if ( levels[i].equals("i") ) logEnabled[LOG_I] = true;
			if ( levels[i].equals("w") ) logEnabled[LOG_W] = true;
			if ( levels[i].equals("e") ) logEnabled[LOG_E] = true;
		}
	}
	
	public static void logTyped(int type, String tag, String msg, Throwable tr) 
	{
		// A type outside 0 to 4 throws here instead of falling to the default branch.
		if (logEnabled[type]==false) return;
		switch (type) 
		{
	        case LOG_I:
	        {
	            Log.i(tag, msg);
	            break;
	        }
	
	        case LOG_W:
	        {
	            Log.w(tag, msg);
	            break;
	        }
	
	        case LOG_V:
	        {
	            Log.v(tag, msg);
	            break;
	        }
	
	        case LOG_E:
	        {
	            // Only the error level passes the Throwable on; the other levels drop it.
	            if (tr != null) 
	            {
	                Log.e(tag, msg, tr);
	            }
	            else 
	            {
	                Log.e(tag, msg);
	            }
	            break;
	        }
	
	        default: // LOG_D
	        {
	            Log.d(tag, msg);
	            break;
	        }
		}
	}
	
	public static void d(String tag, String msg) {logTyped(LOG_D, tag, msg, null);}
	public static void v(String tag, String msg) {logTyped(LOG_V, tag, msg, null);}
	public static void i(String tag, String msg) {logTyped(LOG_I, tag, msg, null);}
	public static void w(String tag, String msg) {logTyped(LOG_W, tag, msg, null);}
	public static void e(String tag, String msg) {logTyped(LOG_E, tag, msg, null);}
	public static void e(String tag, String msg, Throwable tr) {logTyped(LOG_E, tag, msg, tr);}
}
