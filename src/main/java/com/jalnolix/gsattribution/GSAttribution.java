package com.jalnolix.gsattribution;

import android.app.Activity;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.utils.GSLogger;

/**
 * Deprecated attribution service. It only tracks whether it could be started
 * and logs a warning when it does.
 */
@Deprecated
public class GSAttribution {
	/**
	 * Flag set by SetValidateVersions
	 */
    private static boolean mValidateVersions = false;
    /**
     * Activity given at creation
     */
    protected Activity mActivity;
    /**
     * Application ID given at creation
     */
    protected String mAppID;
    /**
     * Reference to the services instance
     */
    protected GSServices mServices;
    /**
     * Flag indicating whether service was already initialized or not
     */
    protected boolean mInitialized = false;
    /**
     * User ID; initialization waits until it is known
     */
    protected String mUserID;
    /**
     * Test mode flag
     */
    private static boolean mTestMode = false;
    /**
     * Special flag to enable/disable services on server
     */
    private boolean mEnabled = true;

	/**
	 * @param serivces
	 *            just save reference
	 * @param appID
	 *            just hold
	 * @param activity
	 *            just hold
	 * @param userID
	 *            just save, but defer initialization
	 */
    @Deprecated
	public GSAttribution(GSServices serivces, String appID, Activity activity,
			String userID) {
		mAppID = appID;
		mActivity = activity;
		mUserID = userID;
		mServices = serivces;

		// If reading the setting throws, mEnabled keeps its initial true.
		try {
			// Any nonzero value keeps the service on. A missing setting defaults to 1, so only an
			// explicit 0 from the server turns it off.
			mEnabled = mServices.GetSettings().GetSettingInt("attribution.soomla.enable", 1) != 0;
		} catch (Exception e) {
			GSLogger.w("GSAttribution: Soomla: exception during initializing of enable flag (leaving it ON): "+e.getMessage());
		}
		GSLogger.d("GSAttribution: Soomla: enabled flag: "+mEnabled);

		// A non-empty ID given here initializes at once. A null or empty ID waits for WithUserID.
		InitializeIfCan();
	}

	/**
	 * Enables or disables test mode
	 */
	public static void SetTestMode(boolean enable) {
		mTestMode = enable;
	}

	/**
	 * Enables or disables version validation
	 */
	public static void SetValidateVersions(boolean flag) {
		mValidateVersions = flag;
	}

	/**
	 * Sets the user ID and tries to initialize if not done yet
	 *
	 * @param userID
	 * @return this instance
	 */
	public GSAttribution WithUserID(String userID) {
		mUserID = userID;
		if (!mInitialized) {
			InitializeIfCan();
		}
		return this;
	}

	/**
	 * Marks the service as initialized once it is enabled and
	 * {@code mUserID} is available
	 */
	private void InitializeIfCan() {
		// This is checked before the user ID, so a disabled instance never becomes initialized,
		// even after WithUserID.
		if (!mEnabled) {
			GSLogger.d("GSAttribution: Soomla: shall not initialize as soon as enable flag is toggled off by server");
			return;
		}
		if (mInitialized)
			// already initialized
			return;
		else {
			// Both null and empty leave mInitialized false, so a later WithUserID can try again.
			if (mUserID == null || mUserID.isEmpty())
				return;
			mInitialized = true;
			GSLogger.w("GSAttribution: Soomla: starting... but it is deprecated, please, stop it");
		}
	}
}
