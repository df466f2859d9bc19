/*
 * Bridges native game code to a Service built through MainActivity on the UI thread. The
 * constructor posts that creation, and until it completes GSInitialize and GSDeInitialize only set
 * flags under _serviceInitLock, which the creation runnable then replays. Achievement, leaderboard
 * and player calls go straight to the service on the caller's thread, with no-op, false or null
 * when there is none. The show-UI calls are posted to the UI thread instead. Initialization
 * results come back through onInitialized and are forwarded to a native method as the enum
 * ordinal.
 */
package com.lorrario.core.gs;

import android.util.Log;

import com.lorrario.core.MainActivity;

public class GameServices implements ServiceListener {

    /**
     * Order matters: onInitialized sends ordinal() to native code, so INITIALIZING=0,
     * SERVICE_CONNECTED=1, SERVICE_FAILED=2 and SERVICE_YARRRR=3, and reordering changes the
     * numbers native code receives.
     */
    public enum GSInitializationResult
    {
        INITIALIZING,
        SERVICE_CONNECTED,
        SERVICE_FAILED,
        SERVICE_YARRRR
    }

    /**
     * Guards the three flags and the _service assignment, shared between the UI-thread creation
     * runnable and GSInitialize/GSDeInitialize.
     */
    private final Object     _serviceInitLock                = new Object();
    private boolean          _initServiceAfterCreation       = false;
    private boolean          _deinitServiceAfterCreation     = false;
    /**
     * True from construction until the UI-thread runnable has assigned _service; while true, init
     * and deinit requests are only recorded.
     */
    private boolean          _serverIsCreating               = true;

    private static final String TAG = "com.lorrario.gs.GameServices";
    private Service _service;

    public GameServices()
    {
        MainActivity.getInstance().runOnUiThread(new Runnable()
        {
            public void run()
            {
                synchronized (_serviceInitLock)
                {
                    _service = createService();
                    _serverIsCreating = false;
                    // Deferred requests are replayed here; a pending deinit wins, so if both were
                    // requested only deInitialize runs.
                    if(_deinitServiceAfterCreation) {
                        if (_service != null)
                            _service.deInitialize();
                    }
                    else if(_initServiceAfterCreation && _service != null)
                        _service.initialize();
                }
            }
        });
    }

    private Service createService() {
        Service s;
        try{
            // Any Throwable yields null, so a failed creation leaves every GS method in its
            // no-service branch.
            s = MainActivity.getInstance().createGS(this);
        }
        catch (Throwable t){
            Log.e(TAG, "Can't get GameService instance", t);
            s = null;
        }

        return s;
    }


    // NATIVE_ACCESS FUNCTIONS
    public int GSInitialize() {
        synchronized (_serviceInitLock){
            if(_serverIsCreating) {
                _initServiceAfterCreation = true;
                // 0 means the request was queued, not that initialization finished; the outcome
                // arrives later through onInitialized.
                return 0;
            }
            else if(_service != null) {
                // Once created, the service's own result is returned; -1 means creation finished
                // without a service.
                return _service.initialize();
            }
            else
                return -1;
        }
    }

    public void GSDeInitialize(){
        synchronized (_serviceInitLock){
            if(_serverIsCreating) {
                _deinitServiceAfterCreation = true;
            }
            else if(_service != null)
                _service.deInitialize();
            // Cleared in every branch, so afterwards the other GS methods do nothing or return
            // false/null.
            _service = null;

        }
    }

    public void GSUnlockAchievement(final String achName)
    {
        if(_service != null)
            _service.unlockAchievement(achName);
    }

    public void GSUnlockIncrementalAchievement(final String achID, int steps, int totalSteps, int unlockedSteps)
    {
        if(_service != null)
            _service.unlockIncrementalAchievement(achID, steps, totalSteps, unlockedSteps);
    }


    public void GSShowAchievementsUI()
    {
        if(_service != null) {
            // The final local lets the posted runnable use the instance seen at call time even if
            // _service is cleared before it runs.
            final Service s = _service;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s.showAchievementsUI();
                }
            });
        }
    }

    public void GSSubmitLeaderboardScore(String lbID, long value)
    {
        if(_service != null)
            _service.submitLeaderboardScore(lbID, value);
    }

    public void GSShowLeaderboardUI(final String lbBoard)
    {
        if(_service != null) {
            final Service s = _service;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s.showLeaderboardUI(lbBoard);
                }
            });
        }
    }

    public void GSShowLeaderboardsUI()
    {
        if(_service != null) {
            final Service s = _service;
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s.showLeaderboardsUI();
                }
            });
        }
    }

    public boolean GSIsSignedIn()
    {
        return (_service != null) && _service.isSignedIn();
    }

    public boolean GSIsGuest()
    {
        return (_service != null) && _service.isGuest();
    }

    public String GSGetPlayerId()
    {
        return (_service != null ? _service.getPlayerId() : null);
    }

    public String GSGetPlayerName()
    {
        return _service != null ? _service.getPlayerName() : null;
    }


    ////////////////////////////////////////////////////////
    // PASS CALLBACK TO NATIVE CODE
    ////////////////////////////////////////////////////////
    private void safe_native_INITIALIZATION(int s, String msg){
        try {
            // A missing native binding shows up as UnsatisfiedLinkError and is only logged, so the
            // callback never throws into the service.
            native_INITIALIZATION(s, msg);
        }
        catch (UnsatisfiedLinkError ule){
            Log.v(TAG, "No native handlers installed for native_INITIALIZATION yet (this is expected as it is the main activity), Google Play reported: " + s + " " + msg);
        }
    }

    @Override
    public void onInitialized(GSInitializationResult res, String message) {
        safe_native_INITIALIZATION(res.ordinal(), message);
    }

    private native void native_INITIALIZATION(int s, String msg);
}
