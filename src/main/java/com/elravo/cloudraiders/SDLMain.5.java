package com.elravo.cloudraiders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.PointerIcon;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.facebook.share.widget.LikeView;
import java.util.ArrayList;

class SDLMain implements Runnable 
{
    //*************************************************************************
    public static int activeNativeFbLike = 0;
    private static ArrayList<LikeView> fbLikes;
    private static ArrayList<NativeFbLike> nativeFbLikes;
    private static int nextFbLikeId =  1;
        
    static class NativeFbLike
    {
        int visible;
        int w;
        int h;
        int x;
        int y;
        public int ID;
        
        LikeView button;
    }
    
    //*************************************************************************
    public static int jni_FbLike_Create(final String likeUrl) {
        try{
            if (nativeFbLikes == null)
                nativeFbLikes = new ArrayList<NativeFbLike>();
            
            final NativeFbLike fbLike = new NativeFbLike();
            fbLike.ID = nextFbLikeId;
            nextFbLikeId++;
            nativeFbLikes.add(fbLike);
            
            SDLActivity.mSingleton.runOnUiThread(new Runnable() {                
                private NativeFbLike fbLike;
                
                @Override
                public void run() {
                    try{                    
                        if (fbLikes != null && !fbLikes.isEmpty()){
                            fbLike.button = fbLikes.get(0);
                            fbLikes.remove(0);
                        }
                        else
                            fbLike.button = new LikeView(SDLActivity.mSingleton);
                        
                        fbLike.button.setVisibility(View.VISIBLE);
                        fbLike.button.setObjectIdAndType(likeUrl, null);
                        fbLike.button.setLikeViewStyle(LikeView.Style.BOX_COUNT);
                        fbLike.button.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
                        fbLike.visible = 1;
                        
                        // Remembers which like button was touched last
                        RelativeLayout layout = new RelativeLayout(SDLActivity.mSingleton){
                            @Override
                            public boolean onInterceptTouchEvent (MotionEvent ev){
                                for (int i = 0; i < getChildCount(); i++){
                                    final View child = getChildAt(i);
                                    Rect childRect = new Rect();
                                    child.getHitRect(childRect);
                                    if (childRect.contains((int)ev.getX(), (int)ev.getY()))
                                        activeNativeFbLike = fbLike.ID;
                                }
                                return false;
                            }
                        };
                        layout.addView(fbLike.button);
                        SDLActivity.mSingleton.addContentView(layout, new WindowManager.LayoutParams(-1, -1));
                    }
                    catch(Exception e)
                    {
                        IntLog.e("STM_dev", "jni_FbLike_Create: ui " + e);
                    }
                }

                public Runnable setParams(NativeFbLike fbLike) {
                    this.fbLike = fbLike;
                    return this;
                }
            }.setParams(fbLike));
            
            return fbLike.ID;
        }
        catch (Exception e) {
            IntLog.e("STM_dev", "jni_FbLike_Create: " + e);
        }
        return 0;
    }
    
    public static void jni_FbLike_Destroy(final int id) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.button.setVisibility(View.INVISIBLE);
                    if (fbLikes == null)
                        fbLikes = new ArrayList<LikeView>();
                    fbLikes.add(fbLike.button);
                    fbLike.button = null;
                    
                    for (int i = 0; i < nativeFbLikes.size(); i++)
                    {
                        if (nativeFbLikes.get(i).ID == id)
                        {
                            nativeFbLikes.remove(i);
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_Destroy exception " + e.toString());
                }
            }
        });    	
    }
    
    public static void jni_FbLike_SetPosition(final int id, final int x, final int y) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.x = x;
                    fbLike.y = y;
                    fbLike.button.setX(x);
                    fbLike.button.setY(y);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetPosition exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_FbLike_SetSize(final int id, final int w, final int h) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.w = w;
                    fbLike.h = h;
                    fbLike.button.setMinimumWidth(fbLike.w);
                    fbLike.button.setMinimumHeight(fbLike.h);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetSize exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_FbLike_SetVisible(final int id, final int vis) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.visible = vis;
                    fbLike.button.setVisibility(vis == 1 ? View.VISIBLE : View.INVISIBLE);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetVisible exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_FbLike_SetAlpha(final int id, final int alpha) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    NativeFbLike fbLike = findNativeFbLike(id);
                    fbLike.button.setAlpha(alpha/255.0f);
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_FbLike_SetAlpha exception " + e.toString());
                }
            }
        });
    }
    
    public static boolean jni_checkInternet(){
        boolean haveConnection = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                //TODO:: unfortunately this is not completely correct, since we could just be
                // connected to a router that has no access to the internet, and thus we wouldnt
                // have connection
                if (activeNetwork.getState() == android.net.NetworkInfo.State.CONNECTED){
                    haveConnection = true;
                }
                else
                { //debug if it didnt work
                    IntLog.e("STM_dev", "jni_checkInternet network "+ activeNetwork.getTypeName() +"is not connected: "+activeNetwork.getDetailedState());
                }
            }else
            { //debug if it didnt work
                IntLog.e("STM_dev", "jni_checkInternet there is no network");
            }
        }
        catch (SecurityException e) {
            IntLog.e("STM_dev", "jni_checkInternet() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
        } catch (Exception e){
            IntLog.e("STM_dev", "jni_checkInternet exception");
        }

        return haveConnection;
    }
    
    public static boolean jni_isOnWifiConnection(){
        boolean onWifiConn = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                    onWifiConn = true;
                }
            }
        }
        catch (SecurityException e) {
            IntLog.e("STM_dev", "jni_isOnWifiConnection() cm.getActiveNetworkInfo has thrown a SecurityException " + e.toString());
        } catch (Exception e){
            IntLog.e("STM_dev", "jni_isOnWifiConnection exception");
        }
        return onWifiConn;
    }
    
    
    public static int jni_Nearby_IsSigned() {
        return NativeNearbyHelper.mInstance.IsSigned() ? 1 : 0;
    }

    public static void jni_Nearby_SignIn() {
        NativeNearbyHelper.mInstance.SignIn();
    }

    public static void jni_Nearby_SignOut() {
        NativeNearbyHelper.mInstance.SignOut();
    }

    public static void jni_Nearby_StartAdvertising(int slop_id, String name) {
        NativeNearbyHelper.mInstance.StartAdvertising(slop_id, name);
    }

    public static void jni_Nearby_StopAdvertising() {
        NativeNearbyHelper.mInstance.StopAdvertising();
    }

    public static void jni_Nearby_StartDiscovery(int slop_id) {
        NativeNearbyHelper.mInstance.StartDiscovery(slop_id);
    }

    public static void jni_Nearby_StopDiscovery() {
        NativeNearbyHelper.mInstance.StopDiscovery();
    }

    public static void jni_Nearby_ConnectTo(String end_point_id, String name) {
        NativeNearbyHelper.mInstance.ConnectTo(end_point_id, name);
    }

    public static void jni_Nearby_AcceptConnectionRequest(String end_point_id, String name) {
        NativeNearbyHelper.mInstance.AcceptConnectionRequest(end_point_id, name);
    }

    public static void jni_Nearby_RejectConnectionRequest(String end_point_id) {
        NativeNearbyHelper.mInstance.RejectConnectionRequest(end_point_id);
    }

    public static void jni_Nearby_SendMessage(String end_point_id, String message) {
        NativeNearbyHelper.mInstance.SendMessage(end_point_id, message);
    }

    public static void jni_Nearby_PublishAndSubscribe(String room_name, int compatible) {
        NativeNearbyHelper.mInstance.PublishAndSubscribe(room_name, compatible != 0);
    }

    public static void jni_Nearby_UnpublishAndUnsubscribe() {
        NativeNearbyHelper.mInstance.UnpublishAndUnsubscribe();
    }
        
    public static void jni_Fyber_Init(String appID)
    {
        GIServicesHelper.Init(appID);
    }
    
    public static boolean jni_Fyber_IsInitialized(){
        return GIServicesHelper.IsInitialized();
    }

    public static boolean jni_Fyber_IsInterstitialSupported()
    {
        return GIServicesHelper.IsInterstitialSupported();
    }

    public static void jni_Fyber_ChangeUser(String userID)
    {
        GIServicesHelper.ChangeUser(userID);
    }

    public static void jni_Fyber_SetUserIap(boolean isPaying)
    {
        GIServicesHelper.SetUserIap(isPaying);
    }

    public static void jni_Fyber_PrepareVideoAd()
    {
        GIAdsHelper.PrepareVideoAd();
    }

    public static void jni_Fyber_ShowVideoAd(String gameContext)
    {
        GIAdsHelper.ShowVideoAd(gameContext);
    }

    public static boolean jni_Fyber_IsVideoAdLoading()
    {
        return GIAdsHelper.IsVideoAdLoading();
    }

    public static boolean jni_Fyber_IsVideoAdReady()
    {
        return GIAdsHelper.IsVideoAdReady();
    }

    public static boolean jni_Fyber_IsVideoAdActive()
    {
        return GIAdsHelper.IsVideoAdActive();
    }
    
    public static boolean jni_Fyber_IsVideoCacheReady()
    {
        return GIAdsHelper.IsVideoCacheReady();
    }
    
    public static boolean jni_Fyber_IsVideoAdCached()
    {
        return GIAdsHelper.IsVideoAdCached();
    }

    public static void jni_Fyber_PrepareInterstitial(String offerWallID)
    {
        GIAdsHelper.PrepareInterstitial(offerWallID);
    }

    public static void jni_Fyber_ShowInterstitial(String gameContext)
    {
        GIAdsHelper.ShowInterstitial(gameContext);
    }

    public static boolean jni_Fyber_IsInterstitialReady(String offerWallID)
    {
        return GIAdsHelper.IsInterstitialReady(offerWallID);
    }

    public static boolean jni_Fyber_IsInterstitialActive(String offerWallID)
    {
        return GIAdsHelper.IsInterstitialActive(offerWallID);
    }
    
    public static boolean jni_PrepareNativeIntersitital(){
        GIAdsHelper.PrepareNativeInterstitial();
        return true;
    }
    
    public static void jni_ShowNativeInterstitial(String id, String data)
    {
        GIAdsHelper.ShowNativeInterstitial(id, data);
    }
    
    public static void jni_FyberSlotOnScreen(String data)
    {
        GIAdsHelper.FyberSlotOnScreen(data);
    }
    
    public static void jni_FyberItemUsed(String id)
    {
        GIAdsHelper.FyberItemUsed(id);
    }
    
    public static void jni_HideNativeInterstitial()
    {
        GIAdsHelper.HideNativeInterstitial();
    }    

    public static void jni_Fyber_PrepareBanner(String placement)
    {
        GIAdsHelper.PrepareBanner(placement);
    }

    public static void jni_Fyber_ShowBanner() {
        GIAdsHelper.ShowBanner();
    }

    public static boolean jni_Fyber_IsBannerLoading() {
        return GIAdsHelper.IsBannerLoading();
    }

    public static boolean jni_Fyber_IsBannerReady() {
        return GIAdsHelper.IsBannerReady();
    }

    public static boolean jni_Fyber_IsBannerActive() {
        return GIAdsHelper.IsBannerActive();
    }

    public static void jni_Fyber_HideBanner()
    {
        GIAdsHelper.HideBanner();
    }

    public static int jni_Fyber_GetBannerHeight() {
        return GIAdsHelper.GetBannerHeight();
    }

    public static void jni_Fyber_SetBannerGravityVertical(int gravity) {
        GIAdsHelper.SetBannerGravityVertical(gravity);
    }

    public static void jni_Fyber_SetBannerVisibility(int visibility) {
        GIAdsHelper.SetBannerVisibility(visibility);
    }

    public static int jni_Fyber_GetBannerVisibility() {
        return GIAdsHelper.GetBannerVisibility();
    }

    //*************************************************************************
    public static void jni_InitSDLControllerManager()
    {
        SDLControllerManager.initialize();
    }

    //*************************************************************************
    public static void jni_UpdateSDLControllerManager()
    {
        SDLControllerManager.update();
    }
    
    public static void jni_InitChromeCastRD()
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.init();
                    }
        });
    }
    
    public static void jni_CastChromeCastRD(final String aDeviceID)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.cast(aDeviceID);
                    }
        });
    }
    
    public static void jni_CastStopChromeCastRD(final String aDeviceID)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.castStop(aDeviceID);
                    }
        });
    }
    
    public static void jni_DeinitChromeCastRD()
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeCastRD.deinit();
                    }
        });
    }

    public static SparseArray<ServiceAdvertisingHelper> mServiceAdvertisers = new SparseArray<ServiceAdvertisingHelper>();

    public static void jni_Discovery_StartAdvertising(final int id, final String serviceName, final String serviceType)
    {
        ServiceAdvertisingHelper advertiser = new ServiceAdvertisingHelper( SDLActivity.mSingleton, id, serviceName, serviceType);
        mServiceAdvertisers.put(id, advertiser);
        advertiser.Start();
    }

    public static void jni_Discovery_StopAdvertising(final int id)
    {
        ServiceAdvertisingHelper advertiser = mServiceAdvertisers.get(id);
        if (advertiser!=null)
        {
            advertiser.Stop();
            mServiceAdvertisers.remove(id);
        }
    }

    public static SparseArray<ServiceDiscoveryHelper> mServiceDiscoverers = new SparseArray<ServiceDiscoveryHelper>();


    public static void jni_Discovery_StartDiscovery(final int id, final String serviceName, final String serviceType)
    {
        ServiceDiscoveryHelper discoverer = new ServiceDiscoveryHelper(SDLActivity.mSingleton, id, serviceName, serviceType);
        mServiceDiscoverers.put(id, discoverer);
        discoverer.Start();
    }

    public static void jni_Discovery_StopDiscovery(final int id)
    {
        ServiceDiscoveryHelper discoverer = mServiceDiscoverers.get(id);
        if (discoverer!=null)
        {
            discoverer.Stop();
            mServiceDiscoverers.remove(id);
        }
    }
    
    public static void jni_Touch_SetCursor(int type){
        int target;
        switch(type){
            case 0:
                target = PointerIcon.TYPE_DEFAULT;
                break;
            case 1: 
                target = PointerIcon.TYPE_HAND;
                break;
            default: 
                target = PointerIcon.TYPE_TEXT;
                break;
        }
                                    
         try{
            Runnable helper = new Runnable() {
                private int target;

                @Override
                public void run() {
                    try{                    
                        
                        if (SDLActivity.mSurface != null && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            PointerIcon pointerIcon = PointerIcon.getSystemIcon(SDLActivity.mSingleton.getApplicationContext(), target);
                            SDLActivity.mSurface.getRootView().setPointerIcon(pointerIcon);
                        }
                    }
                    catch(Exception e) {
                        IntLog.e("STM_dev", "jni_Touch_SetCursor: exception "+e);
                    }
                }

                public Runnable setParams( int target) {        
                    this.target = target;
                    return this;
                }
            }.setParams(target);
            
            SDLActivity.mSingleton.runOnUiThread( helper );
        }
        catch (Exception e)
        {
            IntLog.e("STM_dev", "jni_Touch_SetCursor exception: " + e.toString());
        }
    }
    
    public static boolean jni_Is_DesktopMode(){
        
        return SDLActivity.isInKnoxMode;
    }
   
    public static void jni_AddToClipboard(final String pkg)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                	ClipboardManager clipboardManager = (ClipboardManager) SDLActivity.mSingleton.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Survival Arena ID", pkg));
                }
                catch (SecurityException e)
                {
                    IntLog.e("STM_dev", "jni_AddToClipboard() Got a SecurityException " + e.toString());
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_AddToClipboard exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_ShowAuthWebView(final String url, final String headerBlob, final int x, final int y, final int w, final int h)
    {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() { 
            @Override
            public void run() 
            {
                try
                {
                    SDLActivity.mSingleton.mCurrentAuthWebView = new AuthorizationWebView(SDLActivity.mSingleton,
                                                                url, headerBlob, x, y, w, h);
                    SDLActivity.mSingleton.mCurrentAuthWebView.show();
                }
                catch (Exception e)
                {
                    IntLog.e("STM_dev", "jni_ShowAuthWebView exception " + e.toString());
                }
            }
        });
    }
    
    public static void jni_AuthWebViewRedirectResult(String url, int continueNavigation)
    {
        SDLActivity.mSingleton.mCurrentAuthWebView.mNewUrl = url;
        SDLActivity.mSingleton.mCurrentAuthWebView.mContinueNavigation = continueNavigation != 0;
    }

    public static boolean jni_IsCustomStreamSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void jni_StartCustomStream(boolean cameraEnabled) {
        IntLog.d("MC_dev", "jni_StartCustomStream");
        SDLActivity.mSingleton.streamingHelper.setup(new StreamingHelper.StreamingHelperListener() {
            @Override
            public void onStreamLaunchSuccess() {
                IntLog.d("MC_dev", "onStreamLaunchSuccess");
                mcStreamingEvent("onStreamLaunchSuccess", "", "", "");
            }

            @Override
            public void onStreamLaunchFailed(String code, String message) {
                IntLog.d("MC_dev", "onStreamLaunchFailed: " + code);
                mcStreamingEvent("onStreamLaunchFailed", code, message, "");
            }

            @Override
            public void onFrameData(byte[] data, long timestamp) {
                mcStreamingVideoData(data, timestamp);
            }

            @Override
            public void onAudioData(byte[] data, long timestamp) {
                mcStreamingAudioData(data, timestamp);
            }

            @Override
            public void onCameraDataYuv420(
                    byte[] yPlane, int yRowStride, int yPixelStride,
                    byte[] uPlane, int uRowStride, int uPixelStride,
                    byte[] vPlane, int vRowStride, int vPixelStride,
                    int width, int height) {
                mcStreamingCameraCaptureDataYuv420(
                        yPlane, yRowStride, yPixelStride,
                        uPlane, uRowStride, uPixelStride,
                        vPlane, vRowStride, vPixelStride,
                        width, height);
            }
        });
        SDLActivity.mSingleton.streamingHelper.beginStreaming(cameraEnabled);
    }

    public static void jni_ProvideCustomStreamAudio(short[] data) {
        SDLActivity.mSingleton.streamingHelper.addGameAudio(data);
    }

    public static void jni_CaptureCustomStreamVideo() {
        SDLActivity.mSingleton.streamingHelper.captureGameVideo();
    }

    public static void jni_PauseCustomStream() {
        IntLog.d("MC_dev", "jni_PauseCustomStream");
        SDLActivity.mSingleton.streamingHelper.pauseStreaming();
    }

    public static void jni_ResumeCustomStream() {
        IntLog.d("MC_dev", "jni_ResumeCustomStream");
        SDLActivity.mSingleton.streamingHelper.resumeStreaming();
    }

    public static void jni_StopCustomStream() {
        IntLog.d("MC_dev", "jni_StopCustomStream");
        SDLActivity.mSingleton.streamingHelper.endStreaming();
    }

    public static boolean jni_IsStreamCameraActive() {
        if (SDLActivity.mSingleton.streamingHelper != null)
            return SDLActivity.mSingleton.streamingHelper.isCameraActive();
        return false;
    }

    public static boolean jni_IsStreamCameraLocked() {
        if (SDLActivity.mSingleton.streamingHelper != null)
            return SDLActivity.mSingleton.streamingHelper.isCameraLocked();
        return false;
    }

    public static void jni_SetStreamCameraLock(boolean locked) {
        IntLog.d("MC_dev", "jni_SetStreamCameraLocked");
        SDLActivity.mSingleton.streamingHelper.setCameraLock(locked);
    }

    public static String jni_GetStreamCameraRect() {
        IntLog.d("MC_dev", "jni_GetStreamCameraRect");
        if (SDLActivity.mSingleton.streamingHelper != null) {
            return SDLActivity.mSingleton.streamingHelper.getCameraRect();
        }
        return "0,0,0,0";
    }

    public static void jni_SetStreamCameraRect(int x, int y, int width, int height, int fromCenter) {
        IntLog.d("MC_dev", "jni_SetStreamCameraRect");
        SDLActivity.mSingleton.streamingHelper.setCameraRect(x, y, width, height, fromCenter != 0);
    }

    public static int jni_GetStreamCameraBorderWidth() {
        IntLog.d("MC_dev", "jni_IsStreamCameraLocked");
        if (SDLActivity.mSingleton.streamingHelper != null) {
            return SDLActivity.mSingleton.streamingHelper.getCameraBorderWidth();
        }
        return 0;
    }
}
