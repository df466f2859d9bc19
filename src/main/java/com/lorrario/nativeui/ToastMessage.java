/*
 * Shows a long toast with the given text, posted to the SDL activity's UI thread, so any thread
 * may call it.
 */
package com.lorrario.nativeui;

import android.widget.Toast;

import com.elravo.cloudraiders.SDLActivity;

public class ToastMessage {

	public static void showToastMessage(final String finalText) {
		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SDLActivity.mSingleton, finalText, Toast.LENGTH_LONG).show();
			}
		});
	}
}
