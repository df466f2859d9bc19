/*
 * Shows the page at a given URL in a WebView, sized to the width and height passed in, with
 * JavaScript on and no title bar. Navigation is watched: a URL containing close=123 dismisses the
 * dialog, sms: links open through the running activity, and a load error swaps in a bundled proxy
 * page. Any dismissal tells native code to close its window once SDLMain is initialised.
 */
package com.elravo.cloudraiders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class NewPaymentDialog extends Dialog
{
	static final String DISPLAY_STRING = "touch";
	public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.FILL_PARENT,
			FrameLayout.LayoutParams.FILL_PARENT);

	private LinearLayout mContent;
	private WebView mWebView;
	private String mUrl;
	private int mWidth;
	private int mHeight;

	public NewPaymentDialog(Context context, String url, int width, int height)
	{
		super(context);
		mUrl = url;
		mWidth = width;
		mHeight = height;
		// Registered in the constructor, so every dismissal, including the one from the close URL,
		// reaches mcNativeCloseWindow.
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				IntLog.d("MC_dev", "DISMISSED");
				if (SDLMain.mainInit)
				{
					IntLog.d("MC_dev", "mcNativeCloseWindow -> onBackPressed");
					SDLMain.mcNativeCloseWindow();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContent = new LinearLayout(getContext());
		mContent.setOrientation(LinearLayout.VERTICAL);
		mContent.setPadding(0, 0, 0, 0);

		mWebView = new WebView(getContext());
		mWebView.setPadding(0, 0, 0, 0);

		// Must run before addContentView below, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Activity activity = SDLActivity.mSingleton;
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				// Activity progress runs from 0 to 10000 while WebView progress runs from 0 to
				// 100, so 55 percent becomes 5500.
				SDLActivity.mSingleton.setProgress(progress * 1000);
			}
		});

		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				SDLMain.runUpdateThread();
				if (url.contains("close=123"))
				{
					dismiss();
					if (SDLMain.mainInit)
					{
						IntLog.d("MC_dev", "mcNativeCloseWindow -> shouldOverrideUrlLoading(" + url + ")");
					}
				}
				else if (url.startsWith("sms:"))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					// Returning true stops the WebView from loading the sms: URL itself; every
					// other URL returns false and loads normally.
					activity.startActivity(intent);
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Replaces the failed page with a bundled asset, so the dialog does not show the
				// WebView error page.
				mWebView.loadUrl("file:///android_asset/proxy.html");
				IntLog.d("MC_dev", "NewPaymentDialog: onReceivedError");
				IntLog.d("MC_dev", "desc: " + description + ", errorcode: " + errorCode);
			}
		});

		mWebView.setInitialScale(100);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		mContent.addView(mWebView);
		// Adds the layout at the exact pixel size given to the constructor rather than filling the
		// window.
		addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
	}
}
