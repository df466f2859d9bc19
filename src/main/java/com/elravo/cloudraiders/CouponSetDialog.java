/*
 * Shows a URL in a WebView that fills a titleless dialog of the size the caller gives, and reports
 * page load progress to the main activity's progress indicator. Any navigation the page attempts
 * dismisses the dialog instead of loading, and load errors swap in a bundled asset page. Every
 * dismissal runs the listener set in the constructor, which tells native code to close its window
 * once the native side reports it has initialized.
 */
package com.elravo.cloudraiders;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class CouponSetDialog extends Dialog 
{	
	/**
	 * -1 is MATCH_PARENT for both dimensions, so the WebView fills the vertical layout.
	 */
	public final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(-1, -1);
	static final String DISPLAY_STRING = "touch";
    private LinearLayout mContent;
    private WebView mWebView;
    private String mUrl;
    private int mWidth;
    private int mHeight;
    public CouponSetDialog(Context context, String url, int width, int height) 
	{
        super(context);
        mUrl = url;
        mWidth = width;
        mHeight = height;
        
        // dismiss() in the URL handler below also ends up here, so navigation closes the native
        // window through this single path.
        this.setOnDismissListener(new OnDismissListener()
		{
            
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
            	IntLog.d("MC_dev", "DISMISSED");
            	if( SDLMain.mainInit == true )
            	{
            		IntLog.d("MC_dev", "mcNativeCloseWindow -> onBackPressed");
                	SDLMain.mcNativeCloseWindow();
            	}
            	
			}
		});
                
    }

    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	mContent = new LinearLayout(getContext());
    	mContent.setOrientation(LinearLayout.VERTICAL);
    	mContent.setPadding(0, 0, 0, 0);
    	mWebView = new WebView(this.getContext());
    	mWebView.setPadding(0, 0, 0, 0);
    	// Must run before addContentView at the end of onCreate, because requesting a window
    	// feature after content is added throws.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	SDLActivity activ = SDLActivity.mSingleton;
    	mWebView.setWebChromeClient(new WebChromeClient() 
    	{
    		public void onProgressChanged(WebView view, int progress) 
    		{
    			// WebView reports 0 to 100, and this scales it by 1000, so 50 percent becomes
    			// 50000.
    			SDLActivity.mSingleton.setProgress(progress * 1000);
    		}
    	});    	

    	mWebView.setWebViewClient(new WebViewClient() 
    	{
    		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) 
    		{	
    			CouponSetDialog.this.dismiss();
    			if( SDLMain.mainInit == true )
    			{
    				IntLog.d("MC_dev", "mcNativeCloseWindow -> shouldOverrideUrlLoading(" + url + ")");
    			}
    			// Returning true stops the WebView from loading the URL itself.
    			return true;
    		};
    		
    		/* (non-Javadoc)
    		 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
    		 */
    		@Override
    		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
    		{	
    			// Replaces the failed page with the bundled proxy page instead of leaving the
    			// WebView's error view.
    			mWebView.loadUrl("file:///android_asset/proxy.html");
    			IntLog.d("MC_dev", "CouponSetDialog: onReceivedError");
    			IntLog.d("MC_dev", "desc: " + description + ", errorcode: " + errorCode);
    		}
    		
        });
    	
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        
        mContent.addView(mWebView);
        addContentView(mContent, new LinearLayout.LayoutParams(mWidth, mHeight));
    
    }
    
}
