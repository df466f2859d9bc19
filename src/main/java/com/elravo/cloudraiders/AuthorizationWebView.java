/*
 * Shows an untitled, positioned dialog holding a web view that loads the given URL with extra
 * headers. It asks the game about each navigation and reports page loads, load errors and the
 * dialog's closing back to it. The constructor parses the headers and sets up the dismiss report;
 * onCreate builds the view, places the window and starts the first load. Every call into the game
 * is skipped until SDLMain.mainInit is set.
 */
package com.elravo.cloudraiders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

// A login web view at the place the game gives. Every navigation is shown to the game first
// (mcWebViewRedirect); the game answers through jni_AuthWebViewRedirectResult with the URL to go on with
// (mNewUrl) and whether to go on at all (mContinueNavigation); not going on closes the view.
public class AuthorizationWebView extends Dialog
{
	/**
	 * Written by the game during mcWebViewRedirect; null, empty or equal to the URL asked about
	 * lets that URL load as it is.
	 */
	public String mNewUrl;
	public boolean mContinueNavigation = true;

	private String mUrl;
	/**
	 * Sent with the first load and with every replacement load; filled once by the constructor.
	 */
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;

	// headerBlob: the extra request headers, one "Name: value" a line
	public AuthorizationWebView(SDLActivity activity, String url, String headerBlob, int x, int y, int w, int h)
	{
		super(activity);
		mUrl = url;
		mX = x;
		mY = y;
		mWidth = w;
		mHeight = h;

		if (headerBlob != null)
		{
			// Splits on LF or CRLF, then each line at its first colon with both sides trimmed, so
			// "Authorization: Bearer a:b" gives key Authorization and value "Bearer a:b"; lines
			// with no colon or starting with one are skipped, and a repeated name keeps its last
			// value.
			for (String line : headerBlob.split("\r?\n"))
			{
				int colon = line.indexOf(':');
				if (colon > 0)
				{
					mHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
			}
		}

		// Any close, including the one a refused navigation causes, reaches the game through this
		// listener.
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (SDLMain.mainInit)
				{
					SDLMain.mcWebViewDismissed();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Both answers are reset to go on with this URL before asking, and they are read
				// straight after mcWebViewRedirect returns, so only an answer given within that
				// call changes this navigation.
				mNewUrl = url;
				mContinueNavigation = true;
				if (SDLMain.mainInit)
				{
					SDLMain.mcWebViewRedirect(url);
				}

				if (!mContinueNavigation)
				{
					dismiss();
					return true;
				}
				// Returning true cancels the web view's own load of url, so only mNewUrl, with the
				// extra headers, is fetched.
				if (mNewUrl != null && !mNewUrl.isEmpty() && !mNewUrl.equals(url))
				{
					view.loadUrl(mNewUrl, mHeaders);
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				IntLog.d("MC_dev", "AuthorizationWebView: loading " + url);
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				if (SDLMain.mainInit)
				{
					// Error code 0 reports a finished load; onReceivedError sends the nonzero
					// WebView error code with the failing URL.
					SDLMain.mcWebViewLoaded(url, 0);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				IntLog.d("MC_dev", "AuthorizationWebView: error " + errorCode + " " + description + " at " + failingUrl);
				if (SDLMain.mainInit)
				{
					SDLMain.mcWebViewLoaded(failingUrl, errorCode);
				}
			}
		});
		setContentView(webView);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		// TOP | LEFT makes x and y pixel offsets from the screen's top left corner, with width and
		// height as the dialog's size.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = mX;
		params.y = mY;
		params.width = mWidth;
		params.height = mHeight;
		getWindow().setAttributes(params);

		webView.loadUrl(mUrl, mHeaders);
	}
}
