/*
 * Obtains the device advertising ID and its limit-ad-tracking flag on a background thread.
 * Whenever the success flag, the tracking flag or the ID changes, it tells registered listeners on
 * the UI thread. Construction and OnResume start a query, which tries the Play services client
 * first and falls back to secure settings. OnPause resets the state to failure with an empty ID.
 * The worker thread and the getters share the three values under mLock, and listeners are called
 * only after updateAdvertisingInfo detects a change.
 */
package com.jalnolix.gsservices.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.jalnolix.gsservices.GSServices;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class GSAdvertisingIDProvider {

    public GSAdvertisingIDProvider(GSServices services) {
        mServices = services;
        mListeners = new LinkedList<>();
        // Starts the first query at once, so the getters return false, false and an empty ID until
        // the background thread finishes.
        loadAdvertisingInfo();
    }
	
	private final GSServices mServices;

    /**
     * Guards the three values below, which the worker thread writes and any thread may read
     * through the getters.
     */
    private final Object mLock = new Object();
    private boolean mResult = false;
    private boolean mLimitAdTracking = false;
    private String mAdvertisingId = "";

    /**
     * True while queryAdvertisingInfo runs, so a load requested meanwhile is skipped instead of
     * starting a second thread.
     */
    private final AtomicBoolean mLoading = new AtomicBoolean(false);

    private final List<GSAdvertisingIDProviderListener> mListeners;

    private void notifyListeners(boolean result, boolean limitAdTracking, String advertisingId) {
		// The whole loop sits in one try, so an exception thrown by one listener is logged and the
		// listeners after it are not called for that change.
		try{
			for(int i = 0; i < mListeners.size(); i++) {
				mListeners.get(i).OnInfoReceived(result, limitAdTracking, advertisingId);
			}
		}catch(Exception ex){
			GSLogger.w("GSAdvertisingIDProvider: SetAdvertisingInfo: exception during firing callbacks: " + ex.getMessage());
		}
	}

    public String GetAdvertisingID() {
        synchronized(mLock) {
            return mAdvertisingId;
        }
    }

    public boolean GetLAT() {
        synchronized(mLock) {
            return mLimitAdTracking;
        }
    }

    public boolean GetResult() {
        synchronized(mLock) {
            return mResult;
        }
    }

    /**
     * A listener added after the first query finished gets no call until the state changes again.
     */
    public void ListenerAdd(GSAdvertisingIDProviderListener listener) {
        mListeners.add(listener);
    }

    private void loadAdvertisingInfo() {
        GSLogger.d("GSAdvertisingIDProvider: LoadAdvertisingInfo...");
        if (mLoading.get()){
            GSLogger.d("GSAdvertisingIDProvider: LoadAdvertisingInfo: loading is active so skip new one");
            return;
        }
        final Context context = mServices.GetContext();
        new GSAsync(new Runnable() {

            public void run() {
                queryAdvertisingInfo(context);
            }
        });
    }

    public void OnPause() {
        GSLogger.d("GSAdvertisingIDProvider: OnPause");
        // Resets to the failure state, which counts as a change if an ID was loaded. Example:
        // stored (true, false, "id") becomes (false, false, "") and notifies; the next OnResume
        // load of (true, false, "id") differs again and notifies a second time.
        updateAdvertisingInfo(false, false, "");
    }

    public void OnResume() {
        GSLogger.d("GSAdvertisingIDProvider: OnResume");
        loadAdvertisingInfo();
    }

    private void queryAdvertisingInfo(Context context)
    {
        mLoading.set(true);
        boolean result = false;
        boolean limitAdTracking = false;
        String advertisingId = "";
        try{
            // The Play services client does blocking work, which is why this runs on the GSAsync
            // thread rather than the caller's.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            limitAdTracking = info.isLimitAdTrackingEnabled();
            advertisingId = info.getId();
            result = true;
        }catch(Exception ex){
            GSLogger.e("GSAdvertisingIDProvider: LoadAdvertisingInfo: something wrong when loading advertising ID through AdvertisingIDClient: " + ex.getMessage() + " (" + ex + ")" );
        }
        // Falls back to the system secure settings; getInt throws when the key is absent, leaving
        // result false, and a nonzero value means tracking is limited.
        if (false == result){
            try
            {
                ContentResolver cr = context.getContentResolver();
                limitAdTracking = 0 != Settings.Secure.getInt(cr, "limit_ad_tracking");
                advertisingId = Settings.Secure.getString(cr, "advertising_id");
                result = true;
            }catch(Exception ex)
            {
                GSLogger.e("GSAdvertisingIDProvider: LoadAdvertisingInfo: something wrong when loading advertising ID through secure settings: " + ex.getMessage() + " (" + ex.toString() + ")" );
            }
        }
        // Called even when both sources failed, so a failed query after a success reports the
        // change to listeners.
        updateAdvertisingInfo(result, limitAdTracking, advertisingId);
        GSLogger.d("GSAdvertisingIDProvider: LoadAdvertisingInfo: advertising ID got: " + result);
        mLoading.set(false);
    }

    private void updateAdvertisingInfo(final boolean result, final boolean limitAdTracking, final String advertisingId)
    {
        // Compares and writes under the lock, then notifies outside it, so neither the listeners
        // nor the wait below hold mLock.
        boolean state_changed = false;
        synchronized(mLock) {
            GSLogger.d("GSAdvertisingIDProvider: SetAdvertisingInfo: current state: result = " + mResult + ", LAT = " + mLimitAdTracking + ", ID = " + mAdvertisingId);
            GSLogger.d("GSAdvertisingIDProvider: SetAdvertisingInfo: upcoming state: result = " + result + ", LAT = " + limitAdTracking + ", ID = " + advertisingId);
            if (mResult != result ||
                mLimitAdTracking != limitAdTracking ||
                !TextUtils.equals(mAdvertisingId, advertisingId))
            {
                mResult = result;
                mLimitAdTracking = limitAdTracking;
                mAdvertisingId = advertisingId;
                state_changed = true;
            }
        }
        if (state_changed) {
            GSLogger.d("GSAdvertisingIDProvider: SetAdvertisingInfo: state was updated, let's make callbacks");

            // Blocks the calling thread, polling once a second, until GSServices has an activity,
            // because the callbacks are posted to that activity's UI thread.
            while (null == mServices.GetActivity()) {
                try{
                    GSLogger.d("GSAdvertisingIDProvider: SetAdvertisingInfo: activity isn't set (GSServices.Init() wasn't called), waiting 1 sec...");
                    Thread.sleep(1000);
                }catch(Exception ex)
                {
                    GSLogger.w("GSAdvertisingIDProvider: SetAdvertisingInfo: exception during sleep: " + ex.getMessage() + " (" + ex.toString() + ")" );
                }
            }
            // Listeners get the values passed in rather than re-read fields, so each notification
            // reports the state of this update.
            mServices.GetActivity().runOnUiThread(new Runnable() {

                public void run() {
                    notifyListeners(result, limitAdTracking, advertisingId);
                }
            });
        }
    }
}
