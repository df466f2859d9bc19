package com.elravo.cloudraiders;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import com.jalnolix.gsads.timers.AdPlacementStrategy;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONObject;

class SDLMain implements Runnable {
    protected static boolean mVideoEnded = false;
    private static byte[] mVideoPlayerBuffer = null;
    private static VideoPlayer mVideoPlayer = null;
    protected static int mPendingOrientation = -2;

    public static void billingRequest(
            int identifier,
            int netPrice,
            int nOnce,
            int nPublicKey,
            int nOrderIdEncrypted,
            int nOrderIdSlide,
            int nOrderIdBegin,
            int nItemIdEncoded,
            int nItemIdSlide,
            int nItemIdBegin)
    {
        IntLog.e("MC_dev", "Old-style payments are no longer supported");
    }

    public static void jni_SetStreamCameraBorderWidth(int width) {
        IntLog.d("MC_dev", "jni_SetStreamCameraRect");
        SDLActivity.mSingleton.streamingHelper.setCameraBorderWidth(width);
    }

    public static boolean jni_IsStreamCameraVisible() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.streamingHelper.isCameraVisible();
        }

        return status;
    }

    public static void jni_SetStreamCameraVisible(boolean visibility) {
        IntLog.d("MC_dev", "jni_SetStreamCameraVisible");
        SDLActivity.mSingleton.streamingHelper.setCameraVisible(visibility);
    }

    public static boolean jni_IsStreamCameraCaptureSupported() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.streamingHelper.isCameraCaptureSupported();
        }

        return status;
    }

    public static void jni_SetStreamCameraCapture(boolean capture) {
        IntLog.d("MC_dev", "jni_SetStreamCameraCapture");
        SDLActivity.mSingleton.streamingHelper.setCameraCapture(capture);
    }

    public static boolean jni_IsStreamCameraCapturing() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.streamingHelper.isCameraCapturing();
        }

        return status;
    }

    public static boolean jni_IsFacebookStreamSupported() {
        boolean status = false;
        if (SDLActivity.mSingleton.streamingHelper != null) {
            status = SDLActivity.mSingleton.facebookStreamingHelper.isSupported();
        }

        return status;
    }

    public static void jni_StartFacebookStream() {
        IntLog.d("MC_dev", "jni_StartFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.setup(new FacebookStreamingHelper.StreamingHelperListener() {
            public void onStreamLaunchFailed(String reason, String errorMessage) {
                IntLog.d("MC_dev", "FacebookStreamingHelper.onStreamLaunchFailed: " + reason);
                mcFacebookStreamingEvent("onStreamLaunchFailed", reason, errorMessage, "");
            }
            public void onStreamLaunchSuccess() {
                IntLog.d("MC_dev", "FacebookStreamingHelper.onStreamLaunchSuccess");
                mcFacebookStreamingEvent("onStreamLaunchSuccess", "", "", "");
            }
            public void onStreamVideoIdReceived(String videoId) {
                IntLog.d("MC_dev", "FacebookStreamingHelper.onStreamVideoIdReceived: " + videoId);
                mcFacebookStreamingEvent("onStreamVideoIdReceived", videoId, "", "");
            }
        });
        SDLActivity.mSingleton.facebookStreamingHelper.beginStreaming();
    }

    public static void jni_PauseFacebookStream() {
        IntLog.d("MC_dev", "jni_PauseFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.pauseStreaming();
    }

    public static void jni_ResumeFacebookStream() {
        IntLog.d("MC_dev", "jni_ResumeFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.resumeStreaming();
    }

    public static void jni_StopFacebookStream() {
        IntLog.d("MC_dev", "jni_StopFacebookStream");
        SDLActivity.mSingleton.facebookStreamingHelper.endStreaming();
    }

    public static boolean jni_IsFacebookStreamActive() {
        return SDLActivity.mSingleton.facebookStreamingHelper.isStreaming();
    }

    public static void jni_SetAllowedOrientations(final int portraitAllowed, final int landscapeAllowed) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IntLog.d("MC_dev", "jni_SetAllowedOrientations " + portraitAllowed + " " + landscapeAllowed);
                int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                if (portraitAllowed != 0 && landscapeAllowed != 0) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                } else if (portraitAllowed != 0) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }

                if (mVideoEnded) {
                    SDLActivity.mSingleton.setRequestedOrientation(requestedOrientation);
                } else {
                    mPendingOrientation = requestedOrientation;
                }
            }
        });
    }

    public static boolean jni_IsVibrationEffectSupported() {
        boolean isSupported = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Vibrator vibrator = (Vibrator) SDLActivity.mSingleton.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    isSupported = true;
                }
            } catch (Exception ex) {
                // Leave return with false
            }
        }

        return isSupported;
    }

    public static void jni_PlayVibrationEffect(String effectName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Vibrator vibrator = (Vibrator) SDLActivity.mSingleton.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null && vibrator.hasVibrator()) {
                    VibrationEffect effect = null;

                    if (vibrator.hasAmplitudeControl()) {
                        // If vibrator provide amplitude control we have freedom to make vibration
                        // more complex, with several different amplitudes.
                        switch (effectName) {
                            case "success":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{50, 50, 50},
                                        new int[]{102, 0, 178},
                                        -1);
                                break;
                            case "failure":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{50, 30, 50, 30, 50, 30, 70},
                                        new int[]{127, 0, 127, 0, 191, 0, 63},
                                        -1);
                                break;
                            case "warning":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{50, 100, 50},
                                        new int[]{204, 0, 102},
                                        -1);
                                break;
                            case "light":
                                effect = VibrationEffect.createOneShot(50, 63);
                                break;
                            case "medium":
                                effect = VibrationEffect.createOneShot(50, 127);
                                break;
                            case "heavy":
                                effect = VibrationEffect.createOneShot(50, 191);
                                break;
                            case "selection":
                                effect = VibrationEffect.createOneShot(30, 63);
                                break;
                        }
                    } else {
                        // If no amplitude control is available, use the default amplitude
                        // and vary only the pulse durations.
                        switch (effectName) {
                            case "success":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{20, 50, 35},
                                        new int[]{VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE},
                                        -1);
                                break;
                            case "failure":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{25, 30, 25, 30, 37, 30, 12},
                                        new int[]{VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE},
                                        -1);
                                break;
                            case "warning":
                                effect = VibrationEffect.createWaveform(
                                        new long[]{40, 100, 20},
                                        new int[]{VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE},
                                        -1);
                                break;
                            case "light":
                                effect = VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                            case "medium":
                                effect = VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                            case "heavy":
                                effect = VibrationEffect.createOneShot(37, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                            case "selection":
                                effect = VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE);
                                break;
                        }
                    }

                    if (effect != null) {
                        vibrator.vibrate(effect);
                    }
                }
            } catch (Exception ex) {
                IntLog.v("MC_dev", "jni_PlayVibrationEffect: " + effectName + " failed with " + ex.toString());
            }
        }

    }

// Game Services
    public static void payForItem(
            String itemId,
            int type,
            int amountOfRealMoney,
            int amountOfUnits,
            int unitType,
            String itemDescription
    )
    {
        IntLog.d("payitem", "Pay request: " + itemId + " type: " + type + " amount: " + amountOfUnits + " code: " + amountOfRealMoney + " amount: "+ amountOfUnits + " json: "+ itemDescription);
        DeveloperPayload developerPayload = DeveloperPayload.MakePayload(
                itemId,
                type,
                amountOfRealMoney,
                amountOfUnits,
                unitType,
                itemDescription);

        if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_TMARKET) {
            // tmarket does not request payments
        }
        else if (Consts.namespaceType == Consts.NamespaceType.NAMESPACE_SHANDA) {
            // Shanda cover
            return;
        }
        else if (!itemId.contains("fortumo")) {
            String requestId;
            if (itemId.contains("amazon")) {
                requestId = GIServicesHelper.GetServices().GetPay().Purchase(itemId, developerPayload.GetPayloadString());
            } else {
                requestId = GIServicesHelper.GetServices().GetPay().Purchase(itemId, developerPayload.GetPayloadString());
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: Payment process started with requestID '" + requestId + "'");
            }
        }

        SDLActivity.mSingleton.showProgressBar();
    }

    public static void jni_Fyber_SetUserLevel(int lvl) {
        try {
            GIServicesHelper.GetServices().WithUserLevel(lvl);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetSessionNum(int num) {
        try {
            GIServicesHelper.GetServices().WithSessionNum(num);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetDaysSincePayment(int days) {
        try {
            GIServicesHelper.GetServices().WithDaysSincePayment(days);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetBigIap(boolean bigIap) {
        try {
            GIServicesHelper.GetServices().WithBigIap(bigIap);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_Fyber_SetSubscription(boolean subs) {
        try {
            GIServicesHelper.GetServices().WithSubscription(subs);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsSetCustomProperty(String name, int value) {
        try {
            GIServicesHelper.GetServices().WithCustomProperty(name, value);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsLevelUp(int level) {
        try {
            GIServicesHelper.GetStats().EventLevelUp(level);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsStartLoading() {
        try {
            GIServicesHelper.GetStats().EventStartLoading();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsFinishLoading() {
        try {
            GIServicesHelper.GetStats().EventFinishLoading();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTutorialStart() {
        try {
            GIServicesHelper.GetStats().EventTutorialStart();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTutorialStep(String step_code ) {
        try {
            GIServicesHelper.GetStats().EventTutorialStep(step_code);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTutorialFinish() {
        try {
            GIServicesHelper.GetStats().EventTutorialFinish();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsAssetsDownloadStartWithType(
            String asset_type, 
            String extension, 
            String local_address, 
            int size, 
            int download_time) 
    {
        try {
            GIServicesHelper.GetStats().EventAssetsDownloadStartWithType
                    (asset_type, size, download_time, extension, local_address);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsAssetsDownloadFinishWithType(
            String asset_type, 
            String extension, 
            String local_address, 
            int size, 
            int download_time) 
    {
        try {
            GIServicesHelper.GetStats().EventAssetsDownloadFinishWithType
                    (asset_type, size, download_time, extension, local_address);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }        

    public static void jni_GigsTrackCouponClaim(String claim_name, int claim_value) {
        try {
            IntLog.d("GIAds", "Tracking coupon claim: " + claim_name + " " + claim_value);
            if (claim_value == 1) {
                GIServicesHelper.mGameplay.OnBonusGiven(claim_name);
            } else {
                GIServicesHelper.mGameplay.OnBonusWontGive(claim_name);
            }
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GigsTestAllBasicGameEvents() {
        try {
            GIServicesHelper.GetStats().TestAllBasicGameEvents();
        }
        catch (Exception ex) {
            IntLog.d("GIAds",  "GigsTestBasicGameEvents failed: "  + ex.getMessage());
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }
    public static boolean jni_GigsRequestMagicTreat(String name) {
        try {
            return GIServicesHelper.RequestMagicTreat(name);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;
        }
    }

    public static boolean jni_GigsUseMagicTreat(String name) {
        try {
            return GIServicesHelper.UseMagicTreat(name);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;
        }
    }

    public static void jni_GigsSetLogging(boolean value) {
        try {
            GIServicesHelper.SetLogging(value);
        }
        catch (Exception ex) {
            IntLog.e("MC_dev", "jni_GigsSetLogging() failed with: " + ex.toString());
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }
    public static boolean jni_GigsGetLogging() {
        boolean result = false;
        try {
            result = GIServicesHelper.GetLogging();
        }
        catch (Exception ex) {
            IntLog.e("MC_dev", "jni_GigsGetLogging() failed with: " + ex.toString());
            SDLMain.crashlyticsLogCrashException(ex);
        }
        return result;
    }
// GIAdsTimers
    public static void jni_GiAdsTimer_EnsurePlacement(String placement) {
        try {
            GIAdsHelper.GetTimers().EnsurePlacement(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GiAdsTimer_RegisterPlacement(String placement, int []config) {
        try {
            GIAdsHelper.GetTimers().RegisterPlacement(placement, AdPlacementStrategy.CUSTOM, config);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GiAdsTimer_SetSettings(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            GIAdsHelper.GetTimers().SetTimerSettings(jo);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GiAdsTimer_PlacementsRegistered() {
        try {
            GIAdsHelper.GetTimers().PlacementsRegistered();
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static void jni_GiAdsTimer_Shown(String placement) {
        try {
            GIAdsHelper.GetTimers().Shown(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
        }
    }

    public static boolean jni_GiAdsTimer_CanShow(String placement) {
        try {
            return GIAdsHelper.GetTimers().CanShow(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;
        }
    }

    public static boolean jni_GiAdsTimer_Qualify(String placement) {
        try {
            return GIAdsHelper.GetTimers().Qualify(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return false;       
        }
    }

    public static int jni_GiAdsTimer_GetTodayAmount(String placement) {
        try {
            return GIAdsHelper.GetTimers().GetTodayAmount(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return 0;       
        }
    }

    public static int jni_GiAdsTimer_GetTimeToNext(String placement) {
        try {
            return (int)GIAdsHelper.GetTimers().GetTimeToNext(placement);
        }
        catch (Exception ex) {
            SDLMain.crashlyticsLogCrashException(ex);
            return 0;       
        }
    }

    public static int jni_GetFirstDayOfWeek() {
        // Make it: Mon = 0, Tue = 1, ..., Sun = 6
        int firstDay = Calendar.getInstance().getFirstDayOfWeek() - 2;
        return firstDay >= 0 ? firstDay : firstDay + 7;
    }

    // video players methods

    public static boolean jni_CanPlayVideo() {
        IntLog.v("MC_dev", "jni_CanPlayVideo");

        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return false;
        }

        if (mVideoPlayer != null) {
            return mVideoPlayer.CanPlayVideo();
        }

        return true;
    }

    public static void jni_PlayVideo(String id, byte []buf) {
        IntLog.v("MC_dev", "jni_PlayVideo");

        mVideoPlayerBuffer = buf;
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.PlayVideo(mVideoPlayerBuffer);
                    mVideoPlayerBuffer = null;
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_PlayVideo() failed with: " + ex.toString());
                    mcVideoPlayerEvent("PlayFailure", "failed with: " + ex.toString(),  "" , "");
                }
            }
        });
    }

    public static void jni_StopVideo() {
        IntLog.v("MC_dev", "jni_StopVideo");

        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer != null) mVideoPlayer.StopVideo();
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_StopVideo() failed with: " + ex.toString());
                }
            }
        });   
    }

    public static void jni_SetVideoLooping(boolean loop) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.SetLooping(loop);
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_SetVideoLooping() failed with: " + ex.toString());
                }
            }
        });   
    }

    public static void jni_SetVideoPosition(final int left, final int top)  {
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.SetPosition(left, top );
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_SetVideoPosition() failed with: " + ex.toString());
                }
            }
        });
    }  
    public static void jni_SetVideoSize(final int width, final int height) {
        SDLActivity.mSingleton.runOnUiThread(new Runnable(){
            @Override 
            public void run(){
                try {
                    if (mVideoPlayer==null) mVideoPlayer = new VideoPlayer();
                    mVideoPlayer.SetSize( width, height );
                } catch(Exception ex) {
                    IntLog.e("MC_dev", "jni_SetVideoSize() failed with: " + ex.toString());
                }
            }
        });   
    }

    public static boolean jni_ABTest_GetEnabled() {
        return GIServicesHelper.GetABTestEnabled();
    }

    public static String jni_ABTest_GetParams() {
        return GIServicesHelper.GetABTestParams();
    }

    public static String jni_ABTest_GetJSON() {
        return GIServicesHelper.GetABTestJSON();
    }

    public static String jni_ABTest_GetSettingString(String name, String def_value) {
        return GIServicesHelper.GetABTestSettingString(name, def_value);
    }

    public static double jni_ABTest_GetSettingDouble(String name, double def_value) {
        return GIServicesHelper.GetABTestSettingDouble(name, def_value);
    }

    public static int jni_ABTest_GetSettingInt(String name, int def_value) {
        return GIServicesHelper.GetABTestSettingInt(name, def_value);
    }    

    public static String jni_GenerateUUID() {
        return UUID.randomUUID().toString();
    }

    public static String jni_GetOpenUUID() {
        String result = "";
        try {
            Context uuidcontext = SDLActivity.mSingleton.getApplicationContext();
            try {
                uuidcontext = uuidcontext.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
            }
            catch(PackageManager.NameNotFoundException ex) {
                IntLog.d("MC_dev", "jni_GetOpenUUID() No OpenUUID package");
            }
            SharedPreferences prefs = uuidcontext.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
            String udid = prefs.getString("openudid", null);
            if (udid != null)
                result = udid.toLowerCase();
        }
        catch (Exception ex) {
            IntLog.e("MC_dev", "jni_GetOpenUUID() failed with: " + ex.toString());
        }

        return result;
    }    

    public static String jni_GetLoadTimers() {
        if (SDLActivity.loadTiming != null)
            return SDLActivity.loadTiming.getData();
        else 
            return "";
    }

// Game Services
    public static void SignOutGPGS() {
        if (PlayServiceHelper.IsSigned()) PlayServiceHelper.SignOut();
    }

    public static void SignInGPGS() {
        if (!PlayServiceHelper.IsSigned()) PlayServiceHelper.SignIn();
    }

}
