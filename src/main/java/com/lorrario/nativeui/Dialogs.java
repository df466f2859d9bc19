/*
 * Shows a modal text prompt and blocks the calling thread until it closes. The dialog is built on
 * the UI thread, while the caller waits on a local lock for a dismissal or failure signal. It
 * returns the text present when the Done action fired, or null if the dialog closed any other way
 * or failed. It must not be called on the UI thread, which the wait would then block.
 */
package com.lorrario.nativeui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.elravo.cloudraiders.SDLActivity;

public class Dialogs {
	private static final String TAG = "Dialogs";

	public static String textInput(final String title)
	{
		Log.d(TAG, "textInput");
		    
		// One-element arrays let the anonymous listeners write values that the waiting thread
		// reads after waking.
		final Object  lock = new Object();
		final String[] result = new String[] {null};
		final Boolean[]  state  = new Boolean[] {Boolean.FALSE};
		
		SDLActivity mainActivity = SDLActivity.mSingleton;
		
		mainActivity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try{
					SDLActivity mainActivity = SDLActivity.mSingleton;
					final EditText edittext = new EditText(mainActivity);
					final Dialog dialog = new Dialog(mainActivity);
	    		    edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    		    dialog.setContentView(edittext);
	    		    dialog.setTitle(title);

	    		    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Log.i(TAG, "onDismiss dialog");
							synchronized (lock) {
								lock.notifyAll();
								// The flag is set under the same lock the waiter checks, so a
								// dismissal before wait() begins is still seen, and the loop also
								// absorbs spurious wakeups.
								state[0] = Boolean.TRUE;
							}
						}
					});
	    		    edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {							
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// Other actions return false so the editor keeps its default handling.
							if (actionId != EditorInfo.IME_ACTION_DONE)
								return false;

						    // Text is stored before dismiss, so it is in place when onDismiss
						    // wakes the waiter.
						    result[0] = v.getText().toString();
	    		    	    dialog.dismiss();
			    		    
							return true;
						}
					});
	    		    dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE | LayoutParams.SOFT_INPUT_ADJUST_PAN);

		    		dialog.show();
				}
				catch (Throwable t){
					Log.e(TAG, "", t);
					// On failure the waiter is released too, so the caller gets null.
					synchronized (lock) {
						lock.notifyAll();
						state[0] = Boolean.TRUE;
					}
				}
			}
		});

		try {
			synchronized (lock) {
				while (!state[0].equals(Boolean.TRUE))
					lock.wait();
			}
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}
 		return result[0]; 
	}
}
