/*
 * Builds its single-line field and OK button in code, with no layout resource. The keyboard's done
 * action and the button both end in finishInput, which keeps the text, hides the keyboard, hands
 * the text to the engine, dismisses the dialog and restores immersive mode. Set the public text
 * before the dialog is first shown, since onCreate copies it into the field.
 */
package com.elravo.cloudraiders;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

// A popup to type a text in, filled with the game's text; OK hands the typed text to the game
public class TextInputDialog extends Dialog
{
	/**
	 * After input ends it holds what was typed.
	 */
	public String text = "";

	private SDLActivity mActivity;
	private EditText mEdit;

	public TextInputDialog(Context context, SDLActivity activity)
	{
		super(context);
		mActivity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);

		mEdit = new EditText(getContext());
		mEdit.setText(text);
		// Puts the cursor after the prefilled text, so typing appends to it.
		mEdit.setSelection(mEdit.getText().length());
		mEdit.setInputType(InputType.TYPE_CLASS_TEXT);
		mEdit.setSingleLine();
		// IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor in
		// landscape, so the dialog stays in view.
		mEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// IME_NULL is what the Enter key of a hardware keyboard reports, so Enter also
				// finishes input.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
				{
					finishInput();
					return true;
				}
				return false;
			}
		});
		content.addView(mEdit);

		Button ok = new Button(getContext());
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finishInput();
			}
		});
		content.addView(ok);

		setContentView(content);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		// Opens the soft keyboard as soon as the dialog is shown.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	private void finishInput()
	{
		text = mEdit.getText().toString();
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
		IntLog.d("MC_dev", "TextInputDialog: " + text);
		// Until the engine is initialized the text is only kept in the text field and not sent on.
		if (SDLMain.mainInit)
		{
			SDLMain.mcOnTextInput(text);
		}
		dismiss();
		// Runs after dismiss, so immersive mode is set again once the dialog window is gone.
		SDLActivity.RefixImmersive();
	}
}
