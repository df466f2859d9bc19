/*
 * Answers device and app queries through one activity instance, SDLActivity.mSingleton, which
 * every method uses to reach the package manager, the window, the content resolver or system
 * services. The two package lookups share a map of non-system installed apps. The first call to
 * either lookup fills that map once, and later calls only read it, so apps installed afterwards
 * are not seen. The other methods each read one thing: display density, OS release, Android ID,
 * language, country or total memory. One more method launches a VIEW intent for a URL.
 */
package com.lorrario;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.elravo.cloudraiders.SDLActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class AndroidPackageInfo {

	/**
	 * Per-package record stored in mInstalledPackages; records are created with mInstalled true,
	 * and of its getters the lookups below read only getBuild.
	 */
	private class AppInfo {

		String mPackageName;
		Intent mLaunchIntent;
		boolean mInstalled;
		int mBuild;
		
		public AppInfo(String pPackageName, Intent pLauncher,
				boolean pInstalled, int pBuild) {
			mPackageName = pPackageName;
			mLaunchIntent = pLauncher;
			mInstalled = pInstalled;
			mBuild = pBuild;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public boolean isInstalled() {
			return mInstalled;
		}

		public void setInstalled(boolean mInstalled) {
			this.mInstalled = mInstalled;
		}

		public int getBuild() {
			return mBuild;
		}

		public Intent getLaunchIntent() {
			return mLaunchIntent;
		}

		public void setLaunchIntent(Intent mLauncher) {
			this.mLaunchIntent = mLauncher;
		}
		
	}
	
	/**
	 * Keyed by package name and null until the first enumeration; once created it is never
	 * rebuilt, even if enumeration threw part way.
	 */
	private HashMap<String, AppInfo> mInstalledPackages;
	
	// Enumerate and create local storage of installed applications
	private void enumerateInstalledApplications() {
		// The null check makes enumeration run once; an exception inside the loop leaves the map
		// holding only the packages added before it.
		if(mInstalledPackages == null) {
			mInstalledPackages = new HashMap<String, AppInfo>();
			try {
				PackageManager packageManager = SDLActivity.mSingleton.getPackageManager();
				List<ApplicationInfo> applicationInfo = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
				for (ApplicationInfo packageInfo : applicationInfo) {
					String packageName = packageInfo.packageName;
					// Keeps a package only when both flag bits are clear; for example, flags with
					// FLAG_SYSTEM set give a nonzero AND, so the package is skipped.
					if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
						addInstalledPackageInfo(packageName);
					}
				}
			} catch(Exception e) {
				Log.d("AndroidPackageInfo", "error", e);
			}
		}
	}
	
	private void addInstalledPackageInfo(String pPackageName) {
		try {
			PackageManager packageManager = SDLActivity.mSingleton.getPackageManager();
			// Flags 0 request only basic fields; versionCode becomes the stored build number.
			PackageInfo pkgInfo = packageManager.getPackageInfo (pPackageName, 0);
			AppInfo appInfo = new AppInfo(pPackageName, packageManager.getLaunchIntentForPackage(pPackageName), true, pkgInfo.versionCode);
			mInstalledPackages.put(pPackageName, appInfo);

			Log.d("AndroidPackageInfo", "Found application: " + pPackageName + " version: " + Integer.toString(pkgInfo.versionCode));
		} catch (PackageManager.NameNotFoundException nfe) {
			// A package that disappears between listing and lookup is dropped rather than stored.
			mInstalledPackages.remove(pPackageName);
		} catch (Exception e) {
			Log.d("AndroidPackageInfo", e.toString());
		}
	}
	
	/**
	 * True only if the name was a non-system app at the first enumeration; a null name is just a
	 * missing key in the HashMap, so it yields false.
	 */
	public boolean AndroidPackageInfo_isPackageInstalled(final String packageName) {
		enumerateInstalledApplications();
		
		try {
			AppInfo info = mInstalledPackages.get(packageName);
			Log.d("AndroidPackageInfo", "Package " + packageName + " : " + Boolean.toString(info != null));
			return info != null;
		} catch(Exception e) {
			Log.d("AndroidPackageInfo", e.toString());
			return false;
		}
	}
	
	public int AndroidPackageInfo_getPackageBuildVersion(final String packageName) {
		enumerateInstalledApplications();
		
		try {
			AppInfo info = mInstalledPackages.get(packageName);
			// 0 stands for not found, which can't be told apart from a package whose versionCode
			// really is 0.
			return info != null ? info.getBuild() : 0;
		} catch(Exception e) {
			Log.d("AndroidPackageInfo", e.toString());
			return 0;
		}
	}
	
	public String getAppVersion() {
		// Stays empty if the lookup of this app's own package fails.
		String versionName = "";
		Context context = SDLActivity.mSingleton;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		    versionName = packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) {
			Log.e("AndroidPackageInfo", "Can't get app version : "+e.toString());
		}

	    return versionName;
	}
	
	public float getXdpi() {
		// A fresh DisplayMetrics is filled from the default display on each call; nothing is
		// cached.
		DisplayMetrics metrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return metrics.xdpi;
	}
	
	public float getYdpi() {
		DisplayMetrics metrics = new DisplayMetrics();
		SDLActivity.mSingleton.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		return metrics.ydpi;
	}
	
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDeviceID() {
		// ANDROID_ID may come back null; it is logged as the text null and returned unchanged.
		String result = Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.d("AndroidPackageInfo", "Android ID: " + (result == null ? "null" : result));
		
		return result;
	}
	
	public String getLocale() {
		// Language code only, such as en, with no country part.
		return Locale.getDefault().getLanguage();
	}
	
	public void startExternal(String url) {
		Log.i("AndroidPackageInfo", "start external "+url);
		
		// Uri.parse does not validate the string; startActivity throws ActivityNotFoundException
		// if no app handles the URI, and nothing here catches it.
		final Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		SDLActivity.mSingleton.startActivity(intent);
	}
	
	public String getDeviceCountry() {
		// Tries SIM country, then network country, then reverse geocoding of a last known
		// location, returning the first non-empty value; each step swallows its own exceptions.
		String dCountry = "";
		
		//Device Country Detection by SIM card
		try {
			dCountry = ((TelephonyManager)SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		} catch (Exception e) {}
		
		// A null or empty SIM value falls through to the network lookup.
		if (dCountry != null && dCountry.isEmpty() == false) {
			return dCountry;
		}
		
		//Device Country Detection by Network
		try {
			dCountry = ((TelephonyManager)SDLActivity.mSingleton.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();		
		} catch (Exception e) {}
		
		if (dCountry != null && dCountry.isEmpty() == false) {
			return dCountry;
		}
		
		//Device Country Detection by last known location
		try {
			boolean gpsAvailable = false;
			boolean networkAvailable = false;
			Location gps = null;
			Location netw = null;
			
			LocationManager lm = (LocationManager)SDLActivity.mSingleton.getSystemService(Context.LOCATION_SERVICE);
			
			// Each provider check has its own try, so a failure on one still lets the other be
			// tried.
			try {gpsAvailable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);} catch (Exception e) {}
			try {networkAvailable = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);} catch (Exception e) {}
			// If getLastKnownLocation throws, for example a SecurityException without location
			// permission, the outer catch applies and the method returns whatever the network step
			// left, which may be empty or null.
			if (gpsAvailable == true) {gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);}
			if (networkAvailable == true) {netw = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);}
			
			//get last location
			Location last = null;
			if (gps != null && netw != null) {
				last = gps.getTime() > netw.getTime() ? gps : netw;
			}
			if (gps != null) {last = gps;} else if (netw != null) {last = netw;}
			
			//get country by location
			if (last != null) {
				Geocoder gcd = new Geocoder(SDLActivity.mSingleton);
				// Asks for one address at the location's coordinates; this Geocoder call can block
				// on network I/O.
				List<Address> addresses = gcd.getFromLocation(last.getLatitude(), last.getLongitude(), 1);
				if ((addresses != null) && (addresses.isEmpty() == false)) {
		        	dCountry = addresses.get(0).getCountryCode();
			    }
			}
		} catch (Exception e) {}
		
		// May be empty or null when no source yields a country.
		return dCountry;
	}
	
	public long getDeviceMemory() {
		// From API 16 the system reports totalMem in bytes directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager actManager = (ActivityManager) SDLActivity.mSingleton.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			
			return memInfo.totalMem;
		} else {
			try {
	             BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
	             String line = reader.readLine();
	             // Example: the line MemTotal: 2048000 kB splits on whitespace into MemTotal:,
	             // 2048000 and kB, and parts[1] times 1024 gives 2097152000 bytes.
	             String[] parts = line.split("\\s+");
	             for (String part : parts) {
	                 Log.i(line, part + "\t");
	             }
	             // The first line holds the total memory in kB
	             long total = Integer.valueOf(parts[1]).intValue() * 1024L;
	             reader.close();
	             return total;
			} catch (IOException ex) {
	             // -1 signals that /proc/meminfo could not be read.
	             return -1;
			}
		}
	}
}
