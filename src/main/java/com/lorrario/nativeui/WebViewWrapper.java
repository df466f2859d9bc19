package com.lorrario.nativeui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.elravo.cloudraiders.SDLActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lets native code drive WebViews through int handles. Calls may come from any thread. View work
 * runs on SDLActivity's UI thread, and page events go back through the native methods.
 */
public class WebViewWrapper implements OnTouchListener {
	private final static String TAG = "WebViewWrapper";

	// Member data.
	private final Map<Integer, WebView> m_Handles = Collections.synchronizedMap(new HashMap<Integer, WebView>());
	/**
	 * Only read and removed inside showTask, which runs on the UI thread.
	 */
	private Map<WebView, String> m_Anchors = new HashMap<WebView, String>();
	private int m_LastHandle = 1;
	private int m_ModalHandle = -1;

	private RelativeLayout m_Container;
	private String m_UAString;

	/**
	 * Creates a new WebView.
	 * 
	 * @return The handle of the new WebView
	 */
	public int webViewCreate() {
		final int handle = m_LastHandle++;

		// Blocks the caller until the UI thread has registered the view, so the returned handle is
		// usable at once. Called on the UI thread, runOnUiThread runs inline and the wait ends
		// immediately. If interrupted, the handle may be returned before it is registered.
		final boolean[] creationLock = { false };

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView view;

				// Attach a new WebView.
				view = new WebView(SDLActivity.mSingleton);
				view.getSettings().setBuiltInZoomControls(false);
				view.getSettings().setJavaScriptEnabled(true);
				view.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				view.setWebViewClient(new AccessWebClient());
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setOnTouchListener(WebViewWrapper.this);

				// Add the WebView to the list of attached WebViews.
				synchronized (WebViewWrapper.this.m_Handles) {
					WebViewWrapper.this.m_Handles.put(handle, view);
				}

				// Signal the end of the critical section.
				synchronized (creationLock) {
					creationLock[0] = true;

					creationLock.notifyAll();
				}
			}
		});

		// Wait for the operation to finish.
		synchronized (creationLock) {
			try {
				while (creationLock[0] == false) {
					creationLock.wait();
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "WebView creation lock was interrupted", e);
			}
		}

		return handle;
	}

	/**
	 * Shows a WebView.
	 * 
	 * @param handle
	 *            Handle of the WebView that will be shown
	 * @param x
	 *            Left position of the view
	 * @param y
	 *            Top position of the view
	 * @param w
	 *            Width of the view
	 * @param h
	 *            Height of the view
	 * @return True if the operation is successful, false if it fails
	 */
	public boolean webViewShow(int handle, int x, int y, int w, int h) {
		// The finally block always releases the waiting caller. If showTask throws, the caller
		// gets false.
		final boolean[] returnValue = new boolean[1];
		final boolean[] showLock = { false };

		final Runnable showTask = new Runnable() {
			@Override
			public void run() {
				// Check if WebView handle exists.
				final WebView view = WebViewWrapper.this.findWebView(handle);
				if (view == null) {
					returnValue[0] = false;

					return;
				}

				// Check if the WebView is visible.
				if (view.isShown()) {
					returnValue[0] = false;

					return;
				}

				// Zero width or height means full screen in the activity content. Otherwise the
				// view goes into one shared container at pixel offset x,y; the container is
				// created on first use and kept.
				if (w != 0 && h != 0) {
					if (WebViewWrapper.this.m_Container == null) {
						WebViewWrapper.this.m_Container = new RelativeLayout(SDLActivity.mSingleton);
						SDLActivity.mSingleton.addContentView(WebViewWrapper.this.m_Container, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					}

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
					params.leftMargin = x;
					params.topMargin = y;

					WebViewWrapper.this.m_Container.addView(view, params);
				} else {
					SDLActivity.mSingleton.addContentView(view, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}

				// true is reported before the anchor loads, which happens 400 ms later on the UI
				// thread.
				returnValue[0] = true;

				// If there is an anchor, navigate to it.
				final String url = WebViewWrapper.this.m_Anchors.get(view);

				if (url != null) {
					// Remove the anchor.
					WebViewWrapper.this.m_Anchors.remove(view);

					// Navigate after a short delay.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							SDLActivity.mSingleton.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									view.loadUrl(url);
								}
							});
						}
					}, 400);
				}
			}
		};

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showTask.run();
				} finally {
					// Signal the end of the critical section.
					synchronized (showLock) {
						showLock[0] = true;

						showLock.notifyAll();
					}
				}
			}
		});

		// Wait for the operation to finish.
		synchronized (showLock) {
			try {
				while (showLock[0] == false) {
					showLock.wait();
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "WebView show lock was interrupted", e);
			}
		}

		return returnValue[0];
	}

	/**
	 * Hides a WebView.
	 * 
	 * @param handle
	 *            Handle of the WebView that will be hidden
	 * @return True if the operation is successful, false if it fails
	 */
	public boolean webViewHide(int handle) {
		final WebView view;

		// Returns true before the view is actually detached, since removal is posted.
		view = this.findWebView(handle);
		if (view == null) {
			return false;
		}

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup parent = (ViewGroup) view.getParent();

				if (parent != null) {
					parent.removeView(view);
				}
			}
		});

		return true;
	}

	/**
	 * Frees a WebView.
	 * 
	 * @param handle
	 *            Handle of the WebView that will be freed
	 * @return True if the operation is successful, false if it fails
	 */
	public boolean webViewRelease(int handle) {
		final WebView view;

		view = this.findWebView(handle);
		if (view == null) {
			return false;
		}

		this.webViewHide(handle);

		// Remove the handle from the list of attached WebViews.
		synchronized (this.m_Handles) {
			// Later calls with this handle find null and return false.
			this.m_Handles.put(handle, null);
		}

		return true;
	}

	/**
	 * Navigates to an HTML string.
	 * 
	 * @param handle
	 *            Handle of the WebView that the HTML will be loaded into
	 * @param content
	 *            HTML content
	 * @return True if the operation is successful, false if it fails
	 */
	public boolean webViewNavigate(int handle, final String content) {
		final WebView view;

		view = this.findWebView(handle);
		if (view == null) {
			return false;
		}

		if (this.m_UAString != null) {
			view.getSettings().setUserAgentString(this.m_UAString);
		}

		SDLActivity.mSingleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Loaded as UTF-8 HTML with no base URL.
				view.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
			}
		});

		return true;
	}

	/**
	 * Checks if a WebView is visible.
	 * 
	 * @param handle
	 *            Handle of the WebView that will be checked
	 * @return True if the WebView is visible, false if it isn't
	 */
	public boolean webViewIsVisible(int handle) {
		WebView view;

		view = this.findWebView(handle);
		if (view == null) {
			return false;
		}

		// True only while the view is attached and every ancestor is visible.
		return view.isShown();
	}

	/**
	 * Hook touch events to prevent losing focus.
	 * 
	 * @param v
	 *            View that will receive the event
	 * @param event
	 *            The event that is beeing received
	 * @return false
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			break;
		}

		// Returning false leaves the WebView to handle the touch itself.
		return false;
	}

	/**
	 * Looks for a handle in the list of attached WebViews.
	 * 
	 * @param handle
	 *            Handle that will be searched for
	 * @return The WebView, if the handle exists. Otherwise null
	 */
	private WebView findWebView(final int handle) {
		WebView view;

		synchronized (this.m_Handles) {
			view = this.m_Handles.get(handle);

			// Check if the handle exists.
			if (view == null) {
				return null;
			}
		}

		return view;
	}

	/**
	 * Looks for a WebView in the list of attached WebViews.
	 * 
	 * @param webView
	 *            WebView that will be searched for
	 * @return The handle of the WebView, if it exists. Otherwise -1
	 */
	private int findHandle(final WebView webView) {
		int handle = -1;

		synchronized (this.m_Handles) {
			// Linear scan. Released entries hold null and never match a live view.
			for (Integer key : this.m_Handles.keySet()) {
				if (this.m_Handles.get(key) == webView) {
					handle = key;
				}
			}
		}

		return handle;
	}

	/**
	 * WebViewClient that extends to notify the application of notable events.
	 */
	private class AccessWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(TAG, "onPageFinished");
			int handle = WebViewWrapper.this.findHandle(view);

			if (handle != -1) {
				WebViewWrapper.this.webViewLoaded(handle, url);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			int handle = WebViewWrapper.this.findHandle(view);

			if (handle == -1) {
				return false;
			}

			// Native code hears about every navigation, including those handed off below.
			WebViewWrapper.this.webViewLoading(handle, url);

			// Open everything that starts with http:// inside the native
			// browser.
			if (url != null && url.startsWith("http://")) {
				Context context = view.getContext();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				context.startActivity(intent);

				return true;
			}

			return url.startsWith("app://");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.d(TAG, "onReceivedError " + failingUrl + " | " + description);
			int handle = WebViewWrapper.this.findHandle(view);

			if (handle != -1) {
				WebViewWrapper.this.webViewFailed(handle, failingUrl);
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onReceivedError(WebView webView, WebResourceRequest webResourceReqest, WebResourceError webResourceError) {
			// This overload reports failures of any resource, not only the main page, so
			// webViewFailed can fire for subresources.
			Log.d(TAG, "onReceivedError " + webResourceReqest.getUrl() + " | " + webResourceError);
			int handle = WebViewWrapper.this.findHandle(webView);

			if (handle != -1) {
				WebViewWrapper.this.webViewFailed(handle, webResourceReqest.getUrl().toString());
			}

			super.onReceivedError(webView, webResourceReqest, webResourceError);
		}
	}

	/**
	 * Event to signal the application a WebView has finished loading.
	 * 
	 * @param handle
	 *            Handle of the loaded WebView
	 * @param url
	 *            URL that was loaded
	 */
	private native void webViewLoaded(int handle, String url);

	/**
	 * Event to signal the application a WebView has started loading.
	 * 
	 * @param handle
	 *            Handle of the loading WebView
	 * @param url
	 *            URL that is loading
	 */
	private native void webViewLoading(int handle, String url);

	/**
	 * Event to signal the application a WebView has failed to load.
	 * 
	 * @param handle
	 *            Handle of the loading WebView
	 * @param url
	 *            URL that failed to be loaded
	 */
	private native void webViewFailed(int handle, String url);
}
