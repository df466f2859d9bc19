/*
 * Runs a Google Play license check with APKExpansionPolicy and keeps the outcome in mLicOK, which
 * the game polls through IsLicOK. CheckLicense builds a new policy and checker, then starts a
 * check. The callbacks set the state. A RETRY denial or an application error schedules a delayed
 * recheck, up to three in all, while any other denial marks failure. An allow grants only when the
 * policy reports an expansion URL.
 */
package com.elravo.cloudraiders;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;

public class InnoLicenseChecker {
	private static LicenseChecker mChecker;
	private static APKExpansionPolicy mPolicy;
	private static int mLicCode = 0;
	private static int mLicOK = 0;//-2 - failed, -1 - retry later, 0 - in progress, 1 - granted
	/**
	 * Shared by every recheck and never reset, so one process makes at most four checks.
	 */
	private static int mRetryCount = 3;
	
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0 };
	
	public static void OnCreate(){
		CheckLicense();
	}
	
	public static void OnDestroy(){		
		if (mChecker!=null) {
			mChecker.onDestroy();			
			mChecker = null;
		}
	}
	
	public static void CheckLicense(){
		IntLog.d("ILC", "--- Initing ---");		
		
		try {
			mPolicy = new APKExpansionPolicy(SDLActivity.mSingleton,
					new AESObfuscator(SALT, SDLActivity.mSingleton.getPackageName(), "OBFUSCATOR_ID_PLACEHOLDER"));
			// Clears any cached policy state so the check starts fresh.
			mPolicy.resetPolicy();
			mChecker = new LicenseChecker(
					SDLActivity.mSingleton,
					mPolicy,
					"BASE64_PUBLIC_KEY_PLACEHOLDER"
					);																																						
		} catch (Exception e) {
			// If construction throws, CheckAccess still runs. Its call on a missing checker is
			// caught and logged.
			IntLog.d("ILC", "Exception during init");			
		}
						
		CheckAccess();
	}
	
	public static void Retry(){
		if (mRetryCount>0){			
			mRetryCount--;
			
			try {
				Thread thr = new Thread(new Runnable() {
					public void run() {
						// Each recheck waits 15 seconds on its own thread before calling
						// CheckAccess.
						try {Thread.sleep(15000);} catch (Exception e) {}
						CheckAccess();
					}
				});
				thr.start();
			}
			catch (Exception e){
				IntLog.d("ILC", "Exception during retry");	
			}
		}
	}
	
	public static void CheckAccess(){
		try {
			IntLog.d("ILC", "--- Checking ---");	
			
			mChecker.checkAccess(new LicenseCheckerCallback() {
				public void dontAllow(int code) {
					try {
						mLicCode = code;
						IntLog.d("ILC", "Is not allowed with reason: "+code);
						
						// -1 is set first; a non-RETRY code then becomes -2 through Failed.
						mLicOK = -1;
						if (code!=Policy.RETRY){						
							Failed();
						}
						else{
							Retry();
						}
					} catch (Exception e) {}
				}
	
				public void allow(int code) {
					try {
						mLicCode = code;
						IntLog.d("ILC", "Is allowed with reason: "+code);
						
						if (mPolicy != null){
							int count = mPolicy.getExpansionURLCount();
							IntLog.d("ILC", "Expansion count: "+count);
							
							String expansionUrl = mPolicy.getExpansionURL(0);
							IntLog.d("ILC", "Expansion 0 url: "+expansionUrl);
	
							// An allow with no expansion URL leaves mLicOK unchanged, at 0 or at
							// an earlier -1.
							if (count > 0 && mPolicy.getExpansionURL(0)!=null){
								mLicOK = 1;						
							}
						}
					} catch (Exception e) {}
				}
	
				public void applicationError(int code) {
					try {
						mLicCode = code;
						IntLog.d("ILC", "Application error: "+code);
	
						mLicOK = -1;						
						Retry();
					} catch (Exception e) {}
				}
			});
		}
		catch (Exception e){
			IntLog.d("ILC", "Exception during checking");
		}
	}
	
	public static int GetLicCode(){
		return mLicCode;
	}

	public static int IsLicOK(){
		// When the stored setting "liset" is 0, the check is reported as granted whatever mLicOK
		// holds. A missing setting reads as 1.
		if (SDLMain.GetSetting_Int("liset", "", 1)==0) return 1;
		// A new ShowImageSplash is created on every poll while the state is -2.
		if (mLicOK==-2) new ShowImageSplash(SDLActivity.mSingleton);
		return mLicOK;
	}
	
	public static void Failed(){        	
		mLicOK = -2;		
	}
}
