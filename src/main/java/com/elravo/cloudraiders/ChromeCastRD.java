/*
 * Keeps, per device id string, the Presentation shown on a presentation display and the
 * MultiDisplayPresentation feeding it, in two static maps that cast adds to and castStop removes
 * from together. init must run first: it fetches the DisplayManager and listens for removed
 * displays, stopping any cast shown on one. The session and frame callbacks from the remote side
 * pass straight to native code. deinit stops every cast and drops the listener, after which init
 * may run again.
 */
package com.elravo.cloudraiders;

import android.app.Presentation;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;

import java.util.HashMap;
import java.util.Map;

// Remote display of the game on a cast or external display: cast(id) opens a presentation on the display with
// that id (or name), showing a MultiDisplayPresentation; its surface and render thread report sessions and frames here
public class ChromeCastRD {

	private static final String TAG = "ChromeCastRD";

	/**
	 * Null until init and after deinit; cast checks it so that it does nothing while
	 * uninitialised.
	 */
	private static DisplayManager mDisplayManager = null;
	private static DisplayManager.DisplayListener mDisplayListener = null;
	/**
	 * Both maps hold the same keys, and castStop removes from both.
	 */
	private static final Map<String, Presentation> mPresentations = new HashMap<String, Presentation>();
	private static final Map<String, MultiDisplayPresentation> mRemoteDisplays = new HashMap<String, MultiDisplayPresentation>();

	public static void init() {
		// A second init is a no-op, so the listener is registered once.
		if (mDisplayManager != null) {
			return;
		}
		mDisplayManager = (DisplayManager) SDLActivity.mSingleton.getSystemService(Context.DISPLAY_SERVICE);
		mDisplayListener = new DisplayManager.DisplayListener() {
			@Override
			public void onDisplayAdded(int displayId) {
				Log.d(TAG, "display added: " + displayId);
			}

			@Override
			public void onDisplayRemoved(int displayId) {
				Log.d(TAG, "display removed: " + displayId);
				// Iterates a copy, since castStop removes entries from mPresentations while the
				// loop runs.
				for (Map.Entry<String, Presentation> entry : new HashMap<String, Presentation>(mPresentations).entrySet()) {
					if (entry.getValue().getDisplay().getDisplayId() == displayId) {
						castStop(entry.getKey());
					}
				}
			}

			@Override
			public void onDisplayChanged(int displayId) {
			}
		};
		// A null handler makes the listener run on the calling thread's looper.
		mDisplayManager.registerDisplayListener(mDisplayListener, null);
	}

	public static void cast(String deviceId) {
		// Nothing happens before init, or when this id is already being cast to.
		if (mDisplayManager == null || mPresentations.containsKey(deviceId)) {
			return;
		}

		for (Display display : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
			// Matches either the numeric id as text or the display's name: "2" matches the display
			// with id 2. Only the first match is used, as the return ends the search.
			if (deviceId.equals(String.valueOf(display.getDisplayId())) || deviceId.equals(display.getName())) {
				MultiDisplayPresentation remote = new MultiDisplayPresentation(display);
				remote.create();
				Presentation presentation = new Presentation(SDLActivity.mSingleton, display);
				presentation.setContentView(remote.getView());
				presentation.show();
				mPresentations.put(deviceId, presentation);
				mRemoteDisplays.put(deviceId, remote);
				Log.d(TAG, "casting to " + deviceId);
				return;
			}
		}
		Log.w(TAG, "no display " + deviceId + " to cast to");
	}

	public static void castStop(String deviceId) {
		// Both maps are emptied of the id first, so a repeated call, or one for an unknown id,
		// does nothing.
		Presentation presentation = mPresentations.remove(deviceId);
		MultiDisplayPresentation remote = mRemoteDisplays.remove(deviceId);
		if (remote != null) {
			remote.destroy();
		}
		if (presentation != null) {
			presentation.dismiss();
			Log.d(TAG, "stopped casting to " + deviceId);
		}
	}

	public static void deinit() {
		// Copies the keys first because castStop removes from the map being walked.
		for (String deviceId : mPresentations.keySet().toArray(new String[0])) {
			castStop(deviceId);
		}
		if (mDisplayManager != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		}
		mDisplayManager = null;
		mDisplayListener = null;
	}

	public static void sessionStarted(int presentationId, MultiDisplayPresentation presentation, int width, int height) {
		Log.d(TAG, "session started: " + presentationId + " " + width + "x" + height);
		mcCastSessionStarted(presentation, presentationId, width, height);
	}

	public static void sessionEnded(int presentationId) {
		Log.d(TAG, "session ended: " + presentationId);
		mcCastSessionEnded(presentationId);
	}

	public static void notifyFrameDone(int presentationId, int colorStreamId) {
		Log.v(TAG, "frame done: " + presentationId + " stream " + colorStreamId);
		mcCastFrameDone(presentationId, colorStreamId);
	}

	// The engine draws each frame of a session with presentation.renderFrameToTexture(texture)
	public static native void mcCastSessionStarted(MultiDisplayPresentation presentation, int presentationId, int width, int height);
	/**
	 * Called from sessionEnded and notifyFrameDone with the same ids they received.
	 */
	public static native void mcCastSessionEnded(int presentationId);
	public static native void mcCastFrameDone(int presentationId, int colorStreamId);
}
