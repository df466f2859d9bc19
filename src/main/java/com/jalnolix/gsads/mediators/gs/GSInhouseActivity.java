/*
 * Runs a full-screen ad that can play a video on a SurfaceView and then show a WebView landing
 * page, with a styled close button and an optional "view in app" button. A JSON meta object sets
 * the look and behaviour. In web-view mode it comes from settings or a bundled asset; in other
 * modes it comes from a local file path. The getMeta/hasMeta helpers return defaults when the
 * object or key is missing. onCreate builds the screen and calls either startVideo or
 * showWebContent; when the video completes, control also reaches showWebContent, which sets
 * closeReady. The close button and the back key return reward extras only after closeReady is set
 * and no close countdown is running, and finishActivity releases the shared MediaPlayer before
 * finishing.
 */
package com.jalnolix.gsads.mediators.gs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalnolix.gsads.R;
import com.jalnolix.gsads.g.AdType;
import com.jalnolix.gsads.g.FailureSimulator;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.utils.AdsOrientation;
import com.jalnolix.gsservices.utils.GSLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The Intent extras read in onCreate configure each instance, and the result Intent carries
 * "give_reward" and "give_clicked" flags back to the caller.
 */
public class GSInhouseActivity extends AppCompatActivity{
    /**
     * This field is static, so every instance shares it. It starts at 0 and is raised to 20 on the
     * first onCreate, then used as the button text size when the meta has no "fontsize".
     */
    private static float defaultFontSize = 0;
    private String videoUrl = "";
    private String finalUrl = "";
    private String metaUrl = "";
    private String adId = "";
    private String appId = "";
    private AdType mode;
    /**
     * This one timer slot is shared by the video progress ticker and the close-button countdown.
     * Code that replaces a timer cancels and nulls any existing one first, except where onPrepared
     * creates the progress ticker.
     */
    private Timer countdownTimer = null;
    /**
     * Becomes true only at the end of showWebContent. Until then the close button does nothing and
     * the back key asks for confirmation.
     */
    private boolean closeReady = false;
    /**
     * Set when the WebView follows a link under the fixed tracking host, and reported back as
     * "give_clicked".
     */
    private boolean clicked = false;
    private MediaPlayer player = null;
    private JSONObject meta = null;
    /**
     * Length of the close countdown in whole seconds. Zero or negative means the close button is
     * usable as soon as the web content shows.
     */
    private int closeTimeout = 0;
    private boolean closeInvisible = false;
    /**
     * True while the close countdown runs; it blocks closing even after closeReady is set.
     */
    private boolean countingDown = false;
    /**
     * Set once any http(s) page finishes loading, so that link-driven app launches never fire for
     * the initial page load.
     */
    private boolean pageLoaded = false;
    /**
     * Records the requested orientation so onPrepared can swap screen dimensions if the display
     * still reports portrait.
     */
    private boolean landscape = false;


    /**
     * Preroll mode exits at once with an empty OK result. Other modes return the reward result
     * only when closing is allowed; otherwise a dialog asks the user. Confirming that dialog
     * finishes without calling setResult, so the caller gets no reward extras.
     */
    @Override
    public void onBackPressed()
    {
        GSLogger.d("onBackPressed");
        if(mode == AdType.PREROLL) {
            setResult(Activity.RESULT_OK, new Intent());
            finishActivity();
        }else {
            if (closeReady == true && countingDown == false) {
                Intent intent = new Intent();
                intent.putExtra("give_reward", 1);
                if (clicked == true) {
                    intent.putExtra("give_clicked", 1);
                } else {
                    intent.putExtra("give_clicked", 0);
                }
                setResult(Activity.RESULT_OK, intent);
                finishActivity();
            }else{
                new AlertDialog.Builder(this)
                    .setTitle(R.string.gs_cancel_header)
                    .setMessage(R.string.gs_cancel_body)
                    .setCancelable(true)
                    .setNegativeButton(R.string.gs_cancel_no, new DialogInterface.OnClickListener() {
                        // The "no" button does nothing beyond closing the dialog, so the ad keeps
                        // running.
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setPositiveButton(R.string.gs_cancel_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishActivity();
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * The order of steps matters here. The title feature and the orientation are requested before
     * super.onCreate and setContentView, and meta is loaded before any view is styled, because
     * every styling step below reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // All and Rotate lock the screen to whichever shape it has now; for example, a 1920x1080
        // window becomes sensor landscape. The Landscape and Portrait checks below force their own
        // orientation, and any other setting leaves landscape false.
        if(AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.All || AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.Rotate) {
            if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                landscape = true;
            }else{
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                landscape = false;
            }
        }
        if(AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.Landscape){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            landscape = true;
        }
        if(AdsSettings.ALLOWED_ORIENTATION == AdsOrientation.Portrait){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            landscape = false;
        }

        super.onCreate(savedInstanceState);

        meta = null;

        Intent intent = getIntent();
        if(intent != null) {
            videoUrl = intent.getStringExtra("gs_video_url");
            GSLogger.d("Starting video activity with url: " + videoUrl);
            finalUrl = intent.getStringExtra("gs_final_url");
            GSLogger.d("Container will be: " + finalUrl);
            metaUrl =  intent.getStringExtra("gs_meta_url");
            GSLogger.d("Meta will be: " + metaUrl);
            adId = intent.getStringExtra("gs_ad_id");
            GSLogger.d("Ad ID will be: " + adId);
            appId = intent.getStringExtra("gs_app_id");
            GSLogger.d("App ID will be: " + appId);
            // The extra is an AdType ordinal; when it is missing, the default 0 selects the first
            // enum constant.
            mode = AdType.values()[intent.getIntExtra("gs_ad_mode", 0)];
            GSLogger.d("Display mode: " + mode);

            // Web-view mode prefers the "webview_meta" setting and falls back to the bundled JSON
            // asset. Other modes parse the file at metaUrl. A failed read returns an empty string,
            // so parsing throws, the exception is logged, and meta stays null. Every meta lookup
            // then falls back to its default.
            if(mode == AdType.WEBVIEW){
                JSONObject GSmeta = null;
                if(GSServices.GetInstance() != null){
                    GSmeta = GSServices.GetInstance().GetSettings().GetSettingJSON("webview_meta");
                }
                meta = GSmeta;
                if(meta == null) {
                    try {
                        String json = readAssetText("gsgs/webview_meta.json");
                        JSONObject jObject = new JSONObject(json);
                        meta = jObject;
                    } catch (Exception e) {
                        GSLogger.d("Can't find/parse meta: " + e.getMessage());
                    }
                }
            }else{
                try {
                    String json = readFileText(metaUrl);
                    JSONObject jObject = new JSONObject(json);
                    meta = jObject;
                } catch (Exception e) {
                    GSLogger.d("Can't find/parse meta: " + e.getMessage());
                }
            }
        }else{
            GSLogger.e("Video Activity started without intent");
        }

        // Hides the status bar. On API 19 and above, the flags below also request immersive mode,
        // which hides the navigation bar and lays content out behind both bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= 19) {
            int newUiOptions = 0;
            newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
        setContentView(R.layout.activity_gsinhouse);

        FrameLayout closeButtonFrame = (FrameLayout) findViewById(R.id.ButtonCloseFrame);
        Button closeButton = (Button) findViewById(R.id.ButtonClose);
        FrameLayout appButtonFrame = (FrameLayout) findViewById(R.id.ButtonAppFrame);
        Button appButton = (Button) findViewById(R.id.ButtonApp);
        appButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 if(hasMeta("view_in_app_adaptive")){
                     String url = ((WebView)findViewById(R.id.webview)).getUrl();
                     if(url == null){
                         // If the WebView has no URL yet, the target URL from the Intent is used
                         // instead, or an empty string if that is null.
                         url = (finalUrl != null) ? finalUrl : "";
                     }
                     if(url.startsWith("http://")){
                         url = url.substring(7);
                     }
                     if(url.startsWith("https://")){
                         url = url.substring(8);
                     }
                     String schemeUrl = getMetaString("view_in_app_adaptive") + url + getMetaString("view_in_app_adaptive_postfix");
                     GSLogger.d("Final url to start scheme: " + schemeUrl);
                     try {
                         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl));
                         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         startActivity(intent);
                     } catch (Exception ex) {
                     }
                 }else {
                     try {
                         Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getMetaString("view_in_app_scheme")));
                         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         startActivity(intent);
                     } catch (Exception ex) {
                     }
                 }
            }
        });
        int amazon_autodetect = 0;
        if(GSServices.GetInstance() != null) {
            amazon_autodetect = GSServices.GetInstance().GetSettings().GetSettingInt("amazon_autodetect",0);
        }
        // Amazon autodetect overrides the view-in-app settings of the meta
        if(amazon_autodetect == 1){
            // Each put has its own try, so one failure does not skip the rest. When meta is null,
            // every put throws and meta stays unchanged.
            try {
                meta.put("view_in_app", 1);
            }catch(Exception e){}
            try {
                meta.put("view_in_app_text", " View in App ");
            }catch(Exception e){}
            try {
                meta.put("view_in_app_adaptive", "com.amazon.mobile.shopping.web://");
            }catch(Exception e){}
            try {
                meta.put("view_in_app_adaptive_postfix", "&channel=gi");
            }catch(Exception e){}
            try {
                meta.put("view_in_app_scheme", "com.amazon.mobile.shopping.web://amazon.com/stores/page/260F0358-2B97-4A33-89FC-081CA9D4F5DC");
            }catch(Exception e){}
            try {
                meta.put("view_in_app_by_click", 1);
            }catch(Exception e){}
        }
        // The app button appears only when "view_in_app" is 1 and the fixed scheme resolves to an
        // exported activity on this device. Otherwise the button and its frame are removed from
        // the layout.
        if((getMetaInt("view_in_app") == 1) && (canResolveUrl(getMetaString("view_in_app_scheme")) == true)){
            appButton.setVisibility(View.VISIBLE);
            appButtonFrame.setVisibility(View.VISIBLE);
            if(hasMeta("view_in_app_text")){
                appButton.setText(getMetaString("view_in_app_text"));
            }
        }else{
            appButton.setVisibility(View.GONE);
            appButtonFrame.setVisibility(View.GONE);
        }

        // Each colour key falls back to a built-in default: yellow border frame, white text, black
        // button background. Border and background both apply to the close and app buttons
        // together.
        if (hasMeta("bordercolor") == true) {
            closeButtonFrame.setBackgroundColor(Color.parseColor(getMetaString("bordercolor")));
            appButtonFrame.setBackgroundColor(Color.parseColor(getMetaString("bordercolor")));
        } else {
            closeButtonFrame.setBackgroundColor(Color.parseColor("#ffff00"));
            appButtonFrame.setBackgroundColor(Color.parseColor("#ffff00"));
        }

        // The threshold of 0.1 treats the static's initial 0 as unset and gives it the value 20.
        if(defaultFontSize <= 0.1){
            defaultFontSize = 20;
        }

        // setTextSize(float) uses scaled pixels, so "fontsize" is in sp.
        if (hasMeta("fontsize") == true) {
            closeButton.setTextSize(getMetaInt("fontsize"));
            appButton.setTextSize(getMetaInt("fontsize"));
        } else {
            if(defaultFontSize > 0.1) {
                closeButton.setTextSize(defaultFontSize);
                appButton.setTextSize(defaultFontSize);
            }
        }

        if (hasMeta("fontcolor") == true) {
            closeButton.setTextColor(Color.parseColor(getMetaString("fontcolor")));
            appButton.setTextColor(Color.parseColor(getMetaString("fontcolor")));
        } else {
            closeButton.setTextColor(Color.parseColor("#ffffff"));
            appButton.setTextColor(Color.parseColor("#ffffff"));
        }

        if (hasMeta("backcolor") == true) {
            closeButton.setBackgroundColor(Color.parseColor(getMetaString("backcolor")));
            appButton.setBackgroundColor(Color.parseColor(getMetaString("backcolor")));
        } else {
            closeButton.setBackgroundColor(Color.parseColor("#000000"));
            appButton.setBackgroundColor(Color.parseColor("#000000"));
        }

        // Padding on the frame lets the frame's border colour show around the button, so
        // "bordersize" is the border thickness. Without it there is no border.
        if (hasMeta("bordersize") == true) {
            int bordersize = getMetaInt("bordersize");
            closeButtonFrame.setPadding(bordersize,bordersize,bordersize,bordersize);
            appButtonFrame.setPadding(bordersize,bordersize,bordersize,bordersize);
        } else {
            closeButtonFrame.setPadding(0,0,0,0);
            appButtonFrame.setPadding(0,0,0,0);
        }

        // Gravity codes: 0 places the close frame right, 1 left, 2 bottom, and 3 bottom-right.
        // Other values leave the frame's gravity unset. A missing "margin" key gives margins of 0.
        // The app frame receives margins but no gravity.
        if (hasMeta("gravity") == true) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams app_layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            int margin = getMetaInt("margin");
            layoutParams.bottomMargin = margin;
            layoutParams.topMargin = margin;
            layoutParams.leftMargin = margin;
            layoutParams.rightMargin = margin;
            app_layoutParams.bottomMargin = margin;
            app_layoutParams.topMargin = margin;
            app_layoutParams.leftMargin = margin;
            app_layoutParams.rightMargin = margin;
            appButtonFrame.setLayoutParams(app_layoutParams);
            int gravity = getMetaInt("gravity");
            if (gravity == 0) {
                layoutParams.gravity = Gravity.RIGHT;
            }
            if (gravity == 1) {
                layoutParams.gravity = Gravity.LEFT;
            }
            if (gravity == 2) {
                layoutParams.gravity = Gravity.BOTTOM;
            }
            if (gravity == 3) {
                layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            }
            closeButtonFrame.setLayoutParams(layoutParams);
        } else {
            // Without meta gravity, both frames get 20-pixel margins, and the close frame is
            // aligned right.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            FrameLayout.LayoutParams app_layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomMargin = 20;
            layoutParams.topMargin = 20;
            layoutParams.leftMargin = 20;
            layoutParams.rightMargin = 20;
            app_layoutParams.bottomMargin = 20;
            app_layoutParams.topMargin = 20;
            app_layoutParams.leftMargin = 20;
            app_layoutParams.rightMargin = 20;
            appButtonFrame.setLayoutParams(app_layoutParams);
            layoutParams.gravity = Gravity.RIGHT;
            closeButtonFrame.setLayoutParams(layoutParams);
        }

        // These two values only take effect in showWebContent. "close_invisible" equal to 1 hides
        // the button for the whole countdown instead of showing the seconds left.
        if(hasMeta("close_timeout") == true){
            closeTimeout = getMetaInt("close_timeout");
        }else{
            closeTimeout = 0;
        }

        if(hasMeta("close_invisible") == true){
            int value = getMetaInt("close_invisible");
            closeInvisible = (value == 1);
        }else{
            closeInvisible = false;
        }

        // Taps are ignored until the web content is shown and any countdown has finished. After
        // that, the result is the same as a permitted back press.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(closeReady == true && countingDown == false) {
                    Intent intent = new Intent();
                    intent.putExtra("give_reward", 1);
                    if(clicked == true){
                        intent.putExtra("give_clicked",1);
                    }else{
                        intent.putExtra("give_clicked",0);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finishActivity();
                }
            }
        });
        // Preroll ads have no close button; they end when the video completes or the video surface
        // is tapped.
        if(mode == AdType.PREROLL) {
            closeButton.setVisibility(View.GONE);
            closeButtonFrame.setVisibility(View.GONE);
        }else{
            closeButton.setVisibility(View.VISIBLE);
            closeButtonFrame.setVisibility(View.VISIBLE);
        }

        WebView activeWebView = (WebView) findViewById(R.id.webview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, Safe Browsing checks are turned off for this WebView.
            activeWebView.getSettings().setSafeBrowsingEnabled(false);
        }
        activeWebView.getSettings().setJavaScriptEnabled(true);

        // "header" is a top margin in pixels that pushes the WebView below the header bar. Its
        // colour comes from "headercolor" and defaults to black.
        if (hasMeta("header") == true) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = getMetaInt("header");
            FrameLayout topMargin = (FrameLayout) findViewById(R.id.topmargin);
            activeWebView.setLayoutParams(layoutParams);

        } else {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = 0;
            FrameLayout topMargin = (FrameLayout) findViewById(R.id.topmargin);
            activeWebView.setLayoutParams(layoutParams);
        }
        if (hasMeta("headercolor") == true) {
            RelativeLayout topHeader = (RelativeLayout) findViewById(R.id.topheader);
            topHeader.setBackgroundColor(Color.parseColor(getMetaString("headercolor")));
        } else {
            RelativeLayout topHeader = (RelativeLayout) findViewById(R.id.topheader);
            topHeader.setBackgroundColor(Color.parseColor("#000000"));
        }

        // pageLoaded is reset before the client is installed so the loads below start from false.
        // File access is enabled before any content is loaded.
        pageLoaded = false;
        activeWebView.getSettings().setAllowFileAccess(true);
        activeWebView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                          GSLogger.d("Finished loading url: " + url);
                                          // Only http(s) pages count; the embedded HTML loaded
                                          // from a string does not set the flag.
                                          if (url.startsWith("http")){
                                              pageLoaded = true;
                                          }
                                     }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    GSLogger.e("GSInhouseActivity: onReceivedError: " + error.getDescription() + " (code: " + error.getErrorCode() + "), request: " + request.getUrl());
                } else {
                    GSLogger.e("GSInhouseActivity: onReceivedError: " + error.toString() + ", request: " + request.toString());
                }
            }

                                 @Override
                                 public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                     GSLogger.d("Overriding url: " + url);
                                     if(url.startsWith("market://")){
                                         GSLogger.d("it starts with market, false");
                                         try {
                                             Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                             intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                             startActivity(intent);
                                         }catch (Exception e){
                                             GSLogger.w("Failed to open market intent");
                                         }
                                         return true;
                                     }else if(url.startsWith("https://app.appsflyer.com/")){
                                         // Tags the click with the app and ad IDs. For appId "A1"
                                         // and adId "77", the load goes to url + "&c=A1_77".
                                         String enlarged = url + "&c=" + appId + "_" + adId;
                                         GSLogger.d("Enlarged url: " + enlarged);
                                         clicked = true;
                                         GSLogger.d("simple url");
                                         view.loadUrl(enlarged);
                                         return true;
                                     }else {
                                         // After the first page has loaded, with view-in-app and
                                         // view-by-click both enabled and an adaptive prefix that
                                         // resolves, a link also opens the app. The link is still
                                         // loaded in the WebView afterwards.
                                         if((pageLoaded == true) && (getMetaInt("view_in_app") == 1) && (getMetaInt("view_in_app_by_click") == 1) && hasMeta("view_in_app_adaptive") && canResolveUrl(getMetaString("view_in_app_adaptive"))) {
                                             String thisUrl = url;
                                             if (thisUrl.startsWith("http://")) {
                                                 thisUrl = thisUrl.substring(7);
                                             }
                                             if (thisUrl.startsWith("https://")) {
                                                 thisUrl = thisUrl.substring(8);
                                             }
                                             String schemeUrl = getMetaString("view_in_app_adaptive") + thisUrl + getMetaString("view_in_app_adaptive_postfix");
                                             GSLogger.d("Final url to start scheme: " + schemeUrl);
                                             try {
                                                 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schemeUrl));
                                                 intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                 startActivity(intent);
                                             } catch (Exception ex) {
                                             }
                                         }
                                         GSLogger.d("simple url");
                                         view.loadUrl(url);
                                         return true;
                                     }
                                 }

                                 @Override
                                 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                     GSLogger.e("GSInhouseActivity: onReceivedError: " + description + " (" + errorCode + "), url: " + failingUrl);
                                 }
                             }
        );

        // Exposes a bridge object, built with this activity, to page scripts under the name
        // "GIJS".
        activeWebView.addJavascriptInterface(new com.jalnolix.gsads.mediators.gs.JsAppBridge(this), "GIJS");
        // Web-view mode loads the bundled HTML with every "METAURL" replaced by finalUrl; if that
        // asset is empty, it loads finalUrl directly. Other modes load now only when
        // "precache_webview" is 1; otherwise showWebContent loads the page later.
        if(mode == AdType.WEBVIEW) {
            String embedded = readAssetText("gigs/webview.html");
            if(embedded.isEmpty() == false){
                GSLogger.d("Found embeded webview");
                activeWebView.loadData(embedded.replaceAll("METAURL", finalUrl), null, null);
            }else{
                GSLogger.d("Failed to find embeded webview, using straight url");
                activeWebView.loadUrl(finalUrl);
            }
        }else{
            if (getMetaInt("precache_webview") == 1) {
                activeWebView.loadUrl(finalUrl);
            }
        }
        // The page and header stay hidden until showWebContent reveals them, so they can load
        // behind the video.
        activeWebView.setVisibility(View.GONE);

        RelativeLayout header = (RelativeLayout)findViewById(R.id.topheader);
        header.setVisibility(View.GONE);

        closeReady = false;
        // Video plays only when "skip_video" is not 1 and the mode is not web-view; every other
        // case shows the web content at once.
        if((getMetaInt("skip_video") != 1) && (mode != AdType.WEBVIEW)) {
            startVideo();
        }else {
            showWebContent();
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Returns true only when the URL resolves to an activity marked exported. An unresolvable URL
     * makes info null, and the resulting exception is caught and gives false, as does a URL that
     * cannot be parsed.
     */
    public boolean canResolveUrl(String address){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ActivityInfo info = intent.resolveActivityInfo(this.getPackageManager(), 0);
            if (info.exported == true) {
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Reads an asset line by line, ending each line with '\n'. It never returns null: on failure
     * it returns whatever was read before the error, often an empty string.
     */
    public String readAssetText(String fileName){
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (Exception e) {
            GSLogger.d("Failed to load file: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {}
        }
        return text.toString();
    }

    /**
     * Behaves the same as readAssetText but reads from a filesystem path.
     */
    public String readFileText(String path){
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(path));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (Exception e) {
            GSLogger.d("Failed to load file: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                br.close();
            } catch (Exception e) {}
        }
        return text.toString();
    }

    /**
     * Returns an empty string when meta is null or the key is missing; org.json converts
     * non-string values to their text form.
     */
    public String getMetaString(String parameter){
        String result = "";
        if (meta != null) {
            try {
                result = meta.getString(parameter);
            }catch(Exception e){
            }
        }
        return result;
    }

    /**
     * Reports only whether the key is present, so a key with an empty or zero value still counts.
     */
    public boolean hasMeta(String parameter){
        boolean result = false;
        if (meta != null) {
            result = meta.has(parameter);
        }
        return result;
    }

    /**
     * Returns 0 when meta is null, the key is missing, or the value is not numeric; org.json also
     * accepts numeric strings, so "5" gives 5.
     */
    public int getMetaInt(String parameter){
        int result = 0;
        if (meta != null) {
            try {
                result = meta.getInt(parameter);
            }catch(Exception e){
            }
        }
        return result;
    }

    /**
     * Preroll mode finishes here with an empty OK result. Other modes reveal the page and may
     * start the close countdown. closeReady is set at the end in both cases.
     */
    public void showWebContent(){
        if(mode == AdType.PREROLL) {
            setResult(Activity.RESULT_OK, new Intent());
            finishActivity();
        }else{
            Button closeButton = (Button) findViewById(R.id.ButtonClose);
            FrameLayout closeButtonFrame = (FrameLayout) findViewById(R.id.ButtonCloseFrame);
            closeButton.setText(" X ");
            if (closeTimeout > 0) {
                if (closeInvisible == true) {
                    closeButton.setVisibility(View.GONE);
                    closeButtonFrame.setVisibility(View.GONE);
                } else {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButtonFrame.setVisibility(View.VISIBLE);
                }
                // Cancelling here stops the video progress ticker, which would otherwise keep
                // writing to the same close button.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer = null;
                }
                // Both timestamps are whole seconds, so the count drops in 1-second steps even
                // though the timer ticks every 500 ms. For example, with closeTimeout 5 and a
                // start at second 100, a tick at second 102 shows " 3 ".
                final Long startTime = System.currentTimeMillis() / 1000;
                countingDown = true;
                countdownTimer = new Timer();
                countdownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // The timer runs on a background thread, so view changes are posted to
                            // the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Long currentTime = System.currentTimeMillis() / 1000;
                                    int left = (int) (closeTimeout - (currentTime - startTime));
                                    try {
                                        Button closeButton = (Button) findViewById(R.id.ButtonClose);
                                        closeButton.setText(" " + String.valueOf(left) + " ");
                                    } catch (Exception e) {
                                    }
                                    // At zero the button returns to " X " and becomes visible even
                                    // if "close_invisible" hid it. Clearing countingDown then lets
                                    // the close button and the back key return the reward.
                                    if (left <= 0) {
                                        Button closeButton = (Button) findViewById(R.id.ButtonClose);
                                        FrameLayout closeButtonFrame = (FrameLayout) findViewById(R.id.ButtonCloseFrame);
                                        closeButton.setText(" X ");
                                        closeButton.setVisibility(View.VISIBLE);
                                        closeButtonFrame.setVisibility(View.VISIBLE);
                                        countingDown = false;
                                        if (countdownTimer != null) {
                                            countdownTimer.cancel();
                                            countdownTimer = null;
                                        }
                                    }
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                }, 0L, 500L);
            }


            final SurfaceView surfaceview = (SurfaceView) findViewById(R.id.SurfaceView);
            // Hiding the video surface destroys it, which triggers surfaceDestroyed. closeReady is
            // still false at that point, so any countdown timer already running is cancelled. The
            // new countdown was started earlier in this method, though.
            surfaceview.setVisibility(View.GONE);

            WebView activeWebView = (WebView) findViewById(R.id.webview);
            activeWebView.setVisibility(View.VISIBLE);
            RelativeLayout header = (RelativeLayout) findViewById(R.id.topheader);
            header.setVisibility(View.VISIBLE);
            // When the page was not precached and is not already loaded by web-view mode, it loads
            // now.
            if (getMetaInt("precache_webview") == 0) {
                if(mode != AdType.WEBVIEW) {
                    activeWebView.loadUrl(finalUrl);
                }
            }
            GSLogger.d("Loaded: " + finalUrl);
        }
        closeReady = true;
    }

    /**
     * The MediaPlayer is built inside surfaceCreated because setDisplay needs a live surface
     * holder. Any failure while wiring the surface finishes the activity with no result.
     */
    public void startVideo(){
        try {
            SurfaceView surfaceview = (SurfaceView) findViewById(R.id.SurfaceView);
            surfaceview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In preroll mode a tap on the video skips ahead, and showWebContent then ends
                    // the activity.
                    if (mode == AdType.PREROLL) {
                        showWebContent();
                    }
                }
            });
            final SurfaceView surfaceout = surfaceview;
            SurfaceHolder holder = surfaceview.getHolder();
            holder.addCallback(new SurfaceHolder.Callback() {
                   @Override
                   public void surfaceCreated(SurfaceHolder holder) {
                       try {
                           player = new MediaPlayer();
                           final MediaPlayer player_local = player;
                           player.setDisplay(holder);
                           player.setDataSource(videoUrl);
                           player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                               @Override
                               public void onPrepared(MediaPlayer mp) {
                                   try {
                                       GSLogger.d("onPrepared");
                                       Display display = getWindowManager().getDefaultDisplay();
                                       Point size = new Point();
                                       display.getSize(size);
                                       int screenWidth = size.x;
                                       int screenHeight = size.y;
                                       GSLogger.d("Size of screen: " + screenWidth + "x" + screenHeight);

                                       // If landscape was requested but the display still reports
                                       // a taller size, the sides are swapped. For example,
                                       // 1080x1920 is treated as 1920x1080.
                                       if(landscape) {
                                           if (screenWidth < screenHeight) {
                                               GSLogger.d("Corrected to: " + screenHeight + "x" + screenWidth);
                                               int temp = screenHeight;
                                               screenHeight = screenWidth;
                                               screenWidth = temp;
                                           }
                                       }

                                       int videoWidth = mp.getVideoWidth();
                                       int videoHeight = mp.getVideoHeight();
                                       float screenRatio = ((float) screenWidth) / ((float) screenHeight);
                                       float videoRatio = ((float) videoWidth) / ((float) videoHeight);

                                       FrameLayout videoContainer = (FrameLayout) findViewById(R.id.FrameLayout01);
                                       ViewGroup.LayoutParams lp = surfaceout.getLayoutParams();
                                       // The video is fitted inside the screen with its aspect
                                       // ratio kept, and the container is centred with a margin.
                                       // For a 1920x1080 screen (ratio 1.78), a 640x480 video
                                       // (ratio 1.33) gets width 1.33*1080=1440 and left margin
                                       // 240. A 2:1 video instead gets height 960 and top margin
                                       // 60.
                                       if (videoRatio > screenRatio) {
                                           lp.width = screenWidth;
                                           lp.height = (int) (((float) screenWidth) / videoRatio);
                                           int move = (screenHeight - lp.height) / 2;
                                           FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) videoContainer.getLayoutParams();
                                           clp.setMargins(0, move, 0, 0);
                                           GSLogger.d("Size X " + lp.width + "x" + lp.height + " moved by " + (screenHeight - lp.height) / 2);
                                           videoContainer.setLayoutParams(clp);
                                       } else {
                                           lp.width = (int) (videoRatio * ((float) (screenHeight)));
                                           lp.height = screenHeight;
                                           int move = (screenWidth - lp.width) / 2;
                                           FrameLayout.LayoutParams clp = (FrameLayout.LayoutParams) videoContainer.getLayoutParams();
                                           clp.setMargins(move, 0, 0, 0);
                                           videoContainer.setLayoutParams(clp);
                                           GSLogger.d("Size Y " + lp.width + "x" + lp.height + " moved by " + (screenWidth - lp.width) / 2);
                                       }
                                       surfaceout.setLayoutParams(lp);

                                       mp.start();

                                       // Any exception from here on, including from this simulator
                                       // call, reaches the catch below, which logs it and finishes
                                       // the activity.
                                       FailureSimulator.throwIfForced(FailureSimulator.FailureMode.FAIL_VIDEO_PLAY);

                                       // Every 500 ms the close button shows the whole seconds of
                                       // video left. For a duration of 30000 ms at position 12400
                                       // ms, it shows " 17 ". isPlaying is checked again on the UI
                                       // thread because playback may stop between the two checks.
                                       countdownTimer = new Timer();
                                       countdownTimer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               try {
                                                   if (player_local != null && player_local.isPlaying()) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    if (player_local != null && player_local.isPlaying()) {
                                                                        int duration = player_local.getDuration();
                                                                        int current = player_local.getCurrentPosition();
                                                                        Button closeButton = (Button) findViewById(R.id.ButtonClose);
                                                                        closeButton.setText(" " + String.valueOf((int) ((duration - current) / 1000.0f)) + " ");
                                                                    }
                                                                } catch (Exception e) {
                                                                }
                                                            }
                                                        });
                                                   }
                                               } catch (Exception ex) {

                                               }
                                           }
                                       }, 0L, 500L);
                                   }catch (Exception ex) {
                                       GSLogger.d("onException: " + ex.getMessage());
                                       finishActivity();
                                   }
                               }
                           });
                           // When playback ends, the progress ticker stops before the page is
                           // revealed, so it does not overwrite the countdown text.
                           player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                               @Override
                               public void onCompletion(MediaPlayer mp) {
                                   if(countdownTimer != null){
                                       countdownTimer.cancel();
                                       countdownTimer = null;
                                   }
                                   runOnUiThread(new Runnable() {
                                       @Override
                                       public void run() {
                                           showWebContent();
                                       }
                                   });
                               }
                           });
                           // A playback error finishes the activity without setting a result.
                           player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                               @Override
                               public boolean onError(MediaPlayer mp, int what, int extra) {
                                   GSLogger.d("onError: " + what + " / " + extra);
                                   finishActivity();
                                   return false;
                               }
                           }
                           );
                           player.prepareAsync();
                       } catch (Exception ex) {
                           GSLogger.d("onException: " + ex.getMessage());
                           finishActivity();
                       }
                   }

                   @Override
                   public void   surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                   }
                   @Override
                   public void   surfaceDestroyed(SurfaceHolder holder) {
                       // The timer is cancelled only before the web content is shown. After that,
                       // the slot holds the close countdown, which must keep running when the
                       // hidden surface is destroyed.
                       if(closeReady == false && countdownTimer != null){
                           countdownTimer.cancel();
                           countdownTimer = null;
                       }
                       try {
                           if(player != null){
                               player.release();
                           }
                       }catch(Exception e){
                       }
                       player = null;
                   }
               }
            );
        } catch (Exception ex) {
            GSLogger.d("onException: " + ex.getMessage());
            finishActivity();
        }
    }

    /**
     * Stops and releases the player if one is still present, and nulls it even if release throws,
     * then finishes. Callers that need a result call setResult before this method.
     */
    public void finishActivity(){
        GSLogger.d("Finishing activity");
        try {
            if(player != null){
                if(player.isPlaying()){
                    player.stop();
                }
                player.release();
            }
            player = null;
        }catch(Exception e){
            player = null;
        }
        finish();
    }
}
