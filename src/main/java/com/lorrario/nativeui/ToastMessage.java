package com.lorrario.nativeui;

import android.widget.Toast;

import com.elravo.solitaire.MainActivity;

public class ToastMessage {

	public static void showToastMessage(final String finalText) {
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.getContext(), finalText, Toast.LENGTH_LONG).show();
			}
		});
	}
}
