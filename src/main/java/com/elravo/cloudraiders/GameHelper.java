package com.elravo.cloudraiders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

// Sign-in to Google Play games: connects the GoogleApiClient when the activity starts (if asked to), resolves a
// failed connection through the user (at once for a sign-in the user started, otherwise only while the user
// has cancelled fewer times than allowed), and tells the listener whether the player is signed in
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	static final String TAG = "GameHelper";

	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	// Why sign-in failed: the Play services error and the result of its resolution
	public static class SignInFailureReason
	{
		public static final int NO_ACTIVITY_RESULT_CODE = -100;
		public int mServiceErrorCode = 0;
		public int mActivityResultCode = NO_ACTIVITY_RESULT_CODE;

		public SignInFailureReason(int serviceErrorCode, int activityResultCode)
		{
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		@Override
		public String toString()
		{
			return "SignInFailureReason(serviceErrorCode:" + GameHelperUtils.errorCodeToString(mServiceErrorCode)
					+ (mActivityResultCode == NO_ACTIVITY_RESULT_CODE ? ")" : ",activityResultCode:" + mActivityResultCode + ")");
		}
	}

	public static final int CLIENT_GAMES = 0x01;

	static final int RC_RESOLVE = 9001;

	private static final String PREFS = "GAMEHELPER_SHARED_PREFS";
	private static final String KEY_SIGN_IN_CANCELLATIONS = "KEY_SIGN_IN_CANCELLATIONS";

	public boolean mConnectOnStart = true;

	private Activity mActivity;
	private Context mAppContext;
	private int mRequestedClients;
	private boolean mDebugLog = false;
	private GameHelperListener mListener = null;
	private GoogleApiClient mGoogleApiClient = null;

	private boolean mConnecting = false;
	private boolean mUserInitiatedSignIn = false;
	private boolean mExpectingResolution = false;
	private boolean mSignInCancelled = false;
	private int mMaxAutoSignInAttempts = 3;
	private ConnectionResult mConnectionResult = null;
	private SignInFailureReason mSignInFailureReason = null;

	public GameHelper(Activity activity, int clientsToUse)
	{
		mActivity = activity;
		mAppContext = activity.getApplicationContext();
		mRequestedClients = clientsToUse;
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	public void setMaxAutoSignInAttempts(int max)
	{
		mMaxAutoSignInAttempts = max;
	}

	public void setup(GameHelperListener listener)
	{
		if (mGoogleApiClient != null)
		{
			throw new IllegalStateException("GameHelper: setup() called twice");
		}
		mListener = listener;

		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
		if ((mRequestedClients & CLIENT_GAMES) != 0)
		{
			builder.addApi(Games.API);
		}
		mGoogleApiClient = builder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	public boolean isSignedIn()
	{
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public SignInFailureReason getSignInError()
	{
		return mSignInFailureReason;
	}

	public void onStart(Activity activity)
	{
		mActivity = activity;
		mAppContext = activity.getApplicationContext();
		debugLog("onStart");

		if (mConnectOnStart)
		{
			if (mGoogleApiClient.isConnected())
			{
				debugLog("onStart: already connected");
			}
			else
			{
				connect();
			}
		}
		else
		{
			debugLog("onStart: not connecting on start");
		}
	}

	public void onStop()
	{
		debugLog("onStop");
		if (mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
		mConnecting = false;
		mExpectingResolution = false;
	}

	public void reconnectClient()
	{
		if (!mGoogleApiClient.isConnected())
		{
			debugLog("reconnectClient: not connected, connecting");
			connect();
		}
		else
		{
			debugLog("reconnectClient: reconnecting");
			mGoogleApiClient.reconnect();
		}
	}

	public void beginUserInitiatedSignIn()
	{
		debugLog("beginUserInitiatedSignIn");
		resetSignInCancellations();
		mSignInCancelled = false;
		mConnectOnStart = true;

		if (mGoogleApiClient.isConnected())
		{
			notifyListener(true);
			return;
		}
		if (mConnecting)
		{
			debugLog("beginUserInitiatedSignIn: already connecting");
			return;
		}

		mUserInitiatedSignIn = true;
		if (mConnectionResult != null)
		{
			mConnecting = true;
			resolveConnectionResult();
		}
		else
		{
			connect();
		}
	}

	public void signOut()
	{
		if (!mGoogleApiClient.isConnected())
		{
			debugLog("signOut: was not signed in");
			return;
		}
		debugLog("signOut");
		mConnectOnStart = false;
		mConnecting = false;
		mGoogleApiClient.disconnect();
	}

	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (requestCode != RC_RESOLVE)
		{
			return;
		}
		debugLog("onActivityResult: resolution result " + responseCode);
		mExpectingResolution = false;

		if (!mConnecting)
		{
			debugLog("onActivityResult: not connecting, ignored");
			return;
		}

		if (responseCode == Activity.RESULT_OK)
		{
			connect();
		}
		else if (responseCode == Activity.RESULT_CANCELED)
		{
			mSignInCancelled = true;
			mConnectOnStart = false;
			mUserInitiatedSignIn = false;
			mSignInFailureReason = null;
			mConnecting = false;
			mGoogleApiClient.disconnect();
			int cancellations = incrementSignInCancellations();
			debugLog("onActivityResult: sign-in cancelled, " + cancellations + " times so far");
			notifyListener(false);
		}
		else
		{
			giveUp(new SignInFailureReason(mConnectionResult != null ? mConnectionResult.getErrorCode() : 0, responseCode));
		}
	}

	private void connect()
	{
		if (mGoogleApiClient.isConnected())
		{
			return;
		}
		debugLog("connecting");
		mConnecting = true;
		mConnectionResult = null;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected: signed in");
		mSignInFailureReason = null;
		mConnectOnStart = true;
		mUserInitiatedSignIn = false;
		mConnecting = false;
		notifyListener(true);
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		debugLog("onConnectionSuspended: " + cause);
		mGoogleApiClient.disconnect();
		mConnecting = false;
		notifyListener(false);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		debugLog("onConnectionFailed: " + GameHelperUtils.errorCodeToString(result.getErrorCode()));
		mConnectionResult = result;

		boolean shouldResolve;
		if (mUserInitiatedSignIn)
		{
			shouldResolve = true;
		}
		else if (mSignInCancelled)
		{
			shouldResolve = false;
		}
		else
		{
			shouldResolve = getSignInCancellations() < mMaxAutoSignInAttempts;
		}

		if (!shouldResolve)
		{
			debugLog("onConnectionFailed: not resolving");
			mConnecting = false;
			notifyListener(false);
			return;
		}
		resolveConnectionResult();
	}

	private void resolveConnectionResult()
	{
		if (mExpectingResolution)
		{
			return;
		}
		if (mConnectionResult.hasResolution())
		{
			try
			{
				mExpectingResolution = true;
				mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
			}
			catch (Exception e)
			{
				debugLog("resolveConnectionResult: failed to start the resolution, connecting again");
				mExpectingResolution = false;
				connect();
			}
		}
		else
		{
			giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), SignInFailureReason.NO_ACTIVITY_RESULT_CODE));
		}
	}

	private void giveUp(SignInFailureReason reason)
	{
		debugLog("giveUp: " + reason);
		mConnectOnStart = false;
		mConnecting = false;
		mGoogleApiClient.disconnect();
		mSignInFailureReason = reason;
		notifyListener(false);
	}

	private void notifyListener(boolean success)
	{
		debugLog("notifyListener: " + (success ? "signed in" : "not signed in" + (mSignInFailureReason != null ? ", " + mSignInFailureReason : "")));
		if (mListener != null)
		{
			if (success)
			{
				mListener.onSignInSucceeded();
			}
			else
			{
				mListener.onSignInFailed();
			}
		}
	}

	private int getSignInCancellations()
	{
		return mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_SIGN_IN_CANCELLATIONS, 0);
	}

	private int incrementSignInCancellations()
	{
		SharedPreferences prefs = mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int cancellations = prefs.getInt(KEY_SIGN_IN_CANCELLATIONS, 0) + 1;
		prefs.edit().putInt(KEY_SIGN_IN_CANCELLATIONS, cancellations).apply();
		return cancellations;
	}

	private void resetSignInCancellations()
	{
		mAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_SIGN_IN_CANCELLATIONS, 0).apply();
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
		{
			IntLog.d(TAG, message);
		}
	}
}
