/*
 * Wraps the Facebook live-streaming manager for one activity and turns its callbacks into listener
 * events. beginStreaming marks a launch as in progress. The config callback then reports success
 * when status code 2 arrives, or failure on an error or on status code 4, and clears the launch
 * flag in either case. The activity's onPause and onResume drive suspension: a live stream is
 * paused at once, while a pause during launch is held until the launch succeeds and cancelled if
 * the activity resumes first. Without setup the listener stays null and these events are dropped.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.util.Log;

import com.facebook.livestreaming.LiveStreamCallback;
import com.facebook.livestreaming.LiveStreamConfig;
import com.facebook.livestreaming.LiveStreamError;
import com.facebook.livestreaming.LiveStreamManager;
import com.facebook.livestreaming.LiveStreamStatus;

class FacebookStreamingHelper
{
	static final String TAG = "FacebookStreamingHelper";

    private Activity mActivity = null;                // Store the activity.
    private LiveStreamConfig mLiveStreamConfig = null;
    /**
     * True from beginStreaming until the launch succeeds or fails. Errors and code 4 reach
     * onStreamLaunchFailed only while it is set.
     */
    private boolean mIsLaunching = false;
    /**
     * Set when this helper paused a running stream, so that onResume knows to resume it.
     */
    private boolean mIsSuspended = false;
    /**
     * A pause requested while still launching. It is carried out on launch success and cleared on
     * resume, error or code 4.
     */
    private boolean mWantsSuspend = false;
    
    interface StreamingHelperListener
    {
    	void onStreamVideoIdReceived(String videoId);
    	void onStreamLaunchSuccess();
    	void onStreamLaunchFailed(String errorInEnglish, String errorString);
    }
    
    private StreamingHelperListener mListener = null;
    public void setup(StreamingHelperListener l)
    {
    	debugLog("setup");
    	mListener = l;
    }

    FacebookStreamingHelper(Activity activity)
    {
        mActivity = activity;

        mLiveStreamConfig = new LiveStreamConfig(new LiveStreamCallback()
        {
        	@Override
        	public void onLiveStreamError(LiveStreamError error)
        	{
        		debugLog("onLiveStreamError: " + error.getMessage() + " live stream error code:" + error.getCode());
        		
        		if(mIsLaunching)
        		{
        			// Only a launch in progress is reported as failed. An error on a running
        			// stream just resets the suspend state.
        			failStreamStartWith(error.getMessage() + " (" + String.valueOf(error.getCode()) + ")");
        		}
        		
        		if(mIsSuspended)
        		{
        			debugLog("onLiveStreamError: Error, forgetting suspended stream");
        			mIsSuspended = false;
        		}
        		mWantsSuspend = false;
			}

			@Override
			public void onLiveStreamStatusChange(LiveStreamStatus status)
			{
				debugLog("onLiveStreamStatusChange: " + status.getMessage() + " live stream status code:" + status.getCode());

				if(status.getCode() == 2)
				{
					if(mIsLaunching)
					{
                        if(mListener != null)
                        {
                            mListener.onStreamLaunchSuccess();
                        }

						// The activity paused during the launch, so the new stream is paused right
						// away and marked for resume.
						if(mWantsSuspend)
						{
							debugLog("onLiveStreamStatusChange: Wanted to suspend");
							mWantsSuspend = false;
							mIsSuspended = true;
							pauseStreaming();
						}
					}
                    mIsLaunching = false;
				}
				else if(status.getCode() == 4)
				{
					if(mIsLaunching)
					{
						failStreamStartWith(status.getMessage() + " (" + String.valueOf(status.getCode()) + ")");
					}
					
					if(mIsSuspended)
					{
						debugLog("onLiveStreamStatusChange: Stopped, forgetting suspended stream");
						mIsSuspended = false;
					}
					mWantsSuspend = false;
				}
			}

			@Override
			public void onVideoIdReceived(String videoId)
			{
				debugLog("onVideoIdReceived: " + videoId);
                if(mListener != null)
                {
                    mListener.onStreamVideoIdReceived(videoId);
                }
			}
	    });
    }
    
    boolean isSupported()
    {
    	// A capability value of 0 is taken as supported, and any other value as not supported.
    	return LiveStreamManager.getInstance().getLiveStreamCapability(mActivity) == 0;
    }

    void beginStreaming()
    {
    	debugLog("beginStreaming");

    	try
    	{
			// Set before the start call, so that callbacks for this launch are treated as launch
			// results.
			mIsLaunching = true;
			if(!LiveStreamManager.getInstance().startLiveStreaming(mActivity, mLiveStreamConfig))
			{
				failStreamStartWith("Failed to start livestream");
			}
    	}
    	catch(Exception e)
    	{
    		failStreamStartWith("Failed to start livestream", e);
    	}
    }

    void pauseStreaming()
    {
    	debugLog("pauseStreaming");
    	try
    	{
    		LiveStreamManager.getInstance().pauseLiveStreaming(mActivity);
    	}
    	catch(Exception e)
    	{
    		debugLog("pauseStreaming failed with: " + e.toString());
    	}
    }

    void resumeStreaming()
    {
    	debugLog("resumeStreaming");
    	try
    	{
    		LiveStreamManager.getInstance().resumeLiveStreaming(mActivity);
    	}
    	catch(Exception e)
    	{
    		debugLog("resumeStreaming failed with: " + e.toString());
    	}
    }

    void endStreaming()
    {
    	debugLog("endStreaming");
    	try
    	{
    		LiveStreamManager.getInstance().stopLiveStreaming(mActivity);
    	}
    	catch(Exception e)
    	{
    		debugLog("endStreaming failed with: " + e.toString());
    	}
    }

    boolean isStreaming()
    {
    	try
    	{
    		return LiveStreamManager.getInstance().isLive();
    	}
    	catch(Exception e)
    	{
    		debugLog("isStreaming failed with: " + e.toString());
    		return false;
    	}
    }

    void onPause()
    {
    	debugLog("onPause");
    	// isStreaming returns false when the query throws, so in that case the choice depends only
    	// on mIsLaunching.
    	if(isStreaming())
    	{
    		mIsSuspended = true;
    		pauseStreaming();
    	}
    	else if(mIsLaunching)
    	{
    		debugLog("onPause: currently launching, scheduling suspend");
    		mWantsSuspend = true;
    	}
    }

    void onResume()
    {
    	debugLog("onResume");
    	if(mIsSuspended)
    	{	
	    	mIsSuspended = false;
	    	resumeStreaming();
    	}
    	
    	if(mWantsSuspend)
		{
    		debugLog("onResume: cancelling scheduled suspend");
			mWantsSuspend = false;
		}
    }
    
    private void failStreamStartWith(String s, Exception e)
    {
    	debugLog(s + ": " + e.toString());
    	mIsLaunching = false;
    	if(mListener != null)
    	{
    		// The listener gets the stack trace as its second argument, while the overload without
    		// an exception passes "" instead.
    		mListener.onStreamLaunchFailed(s, Log.getStackTraceString(e));
    	}
    }
	
    private void failStreamStartWith(String s)
    {
    	debugLog(s);
    	mIsLaunching = false;
    	if(mListener != null)
    	{
    		mListener.onStreamLaunchFailed(s, "");
    	}
    }

	private void debugLog(String s)
	{
		IntLog.d(TAG, s);
	}
}
