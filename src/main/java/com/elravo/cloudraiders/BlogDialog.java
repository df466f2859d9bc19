/*
 * Builds an untitled dialog whose one web view loads the given URL at the given zoom. It closes
 * itself when a page navigates to a URL containing "close=123", switches to a bundled page on load
 * errors, and tells the game when it closes. The size is fixed in the constructor; the views are
 * built in onCreate.
 */
package com.elravo.cloudraiders;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

// The blog/news page in a web view dialog of the size the game asked for (the whole screen when it gave none)
public class BlogDialog extends Dialog
{
	/**
	 * Lets the web view fill the vertical LinearLayout it sits in; the dialog's own size comes
	 * from mWidth and mHeight.
	 */
	public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private WebView mWebView;
	private String mUrl;
	private int mWidth;
	private int mHeight;
	private int mBlogNum;
	private float mScale;

	public BlogDialog(SDLActivity context, String url, int width, int height, int blogNum, float scale)
	{
		super(context);
		mUrl = url;
		// Zero or negative sizes fall back to MATCH_PARENT, so width 0 with height 600 gives a
		// full-width area 600 pixels tall.
		mWidth = (width > 0) ? width : ViewGroup.LayoutParams.MATCH_PARENT;
		mHeight = (height > 0) ? height : ViewGroup.LayoutParams.MATCH_PARENT;
		mBlogNum = blogNum;
		mScale = scale;

		// Reached by every dismiss, the "close=123" one included; the game hears nothing until
		// SDLMain.mainInit is set.
		setOnDismissListener(new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				IntLog.d("MC_dev", "BlogDialog " + mBlogNum + " dismissed");
				if (SDLMain.mainInit)
				{
					SDLMain.mcNativeCloseWindow();
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, 0, 0, 0);

		mWebView = new WebView(getContext());
		mWebView.setPadding(0, 0, 0, 0);
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Any URL holding the text, e.g. "page?close=123", closes the dialog instead of
				// loading; all other links load in place.
				if (url.contains("close=123"))
				{
					dismiss();
					return true;
				}
				return false;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				IntLog.d("MC_dev", "BlogDialog: onReceivedError " + errorCode + ": " + description);
				// Loaded from the app's assets, so it shows without a network.
				mWebView.loadUrl("file:///android_asset/proxy.html");
			}
		});

		// setInitialScale takes a percentage: scale 1.5 gives 150, and 0 leaves the web view's
		// default zoom.
		mWebView.setInitialScale((int) (mScale * 100));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(mUrl);
		mWebView.setLayoutParams(FILL);
		content.addView(mWebView);
		addContentView(content, new LinearLayout.LayoutParams(mWidth, mHeight));
	}
}
