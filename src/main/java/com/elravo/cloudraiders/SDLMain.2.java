package com.elravo.cloudraiders;
import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.content.ContextCompat;
import com.jalnolix.gsservices.billing.GSPayFailReason;
import com.jalnolix.gsservices.billing.GSPayListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

class SDLMain implements Runnable {
    public static Bitmap b;
    protected static boolean mVideoEnded = false;
    protected static int mPendingOrientation = -2;

    public static boolean isDocumentExternalStorageExist() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
    }

    public static boolean isDocumentExternalStorageWritable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void OnItemBought(String offerID, int quantity, int transactionID, int platformhandle, String payload) {
        Integer.toString(quantity);
    }

    public static void CloudTestCompleted(int testID, int code) {
        SDLActivity.mSingleton.endedTest(testID, code);
    }

    public static void sendFlurryRequest(final String eReq, final String info) {
        Thread flurryThread = (new Thread(new Runnable() {

            @Override
            public void run() {
                String req = "sid=" + Settings.Secure.getString(SDLActivity.mSingleton.getContentResolver(), Settings.Secure.ANDROID_ID);
                try {
                    SharedPreferences prefs = SDLActivity.mSingleton.getSharedPreferences("MyCountry_guid", Context.MODE_PRIVATE);
                    String GUID = prefs.getString("MC_guid", null);
                    if (GUID != null)
                        req += "&guid=" + GUID;
                } catch (Exception e) {
                }
                String feReq = "";
                try {
                    feReq = req + info;
                    IntLog.d("MC_dev", "Sending flurry event: [" + eReq + "] and data: " + info);
                    IntLog.d("MC_dev", "flurry final request: " + feReq);
                } catch (Exception e) {
                }
            }

        }));
        flurryThread.start();
    }

    public static void OnLoadingStart() {
        ReferralHelper.OnLoadingStart();
    }

    public static void OnLoadingComplete() {
        ReferralHelper.OnLoadingComplete();
    }

    public static void OnTutorialFinished2() {
        ReferralHelper.OnTutorialComplete();
    }

    public static void VideoEnded() {
        mVideoEnded = true;
        IntLog.d("MC_dev", "VideoEnded()");
        if ((mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) ||
                (mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) ||
                (mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                (mPendingOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
            SDLActivity.mSingleton.setRequestedOrientation(mPendingOrientation);
            mPendingOrientation = -2;
        }
        mcSetFlags(789, 1);

        if (gPendingErrorMessage != null) {
            jni_ShowErrorRestart(gPendingErrorTitle, gPendingErrorMessage, gPendingErrorButtonText);
            gPendingErrorTitle = null;
            gPendingErrorMessage = null;
            gPendingErrorButtonText = null;
        }

        IntLog.d("MC_dev", "videoSplash: set to null");
        SDLActivity.videoSplash = null;
    }

    public static boolean jni_IsAndroidTV() {
        return SDLActivity.mSingleton.isAndroidTV();
    }

    public static void SetNotificationEnabled(boolean isOn) {
        SetSetting_Int("notif_enabled", "pushset", isOn ? 1 : 0);
    }

    public static void jni_SetCurrentSocnet(String socnet) {
        ReferralHelper.SetCurrentSocnet(socnet);
    }

    public static void jni_TimerData(int type) {
        ReferralHelper.ReportLoadingTime(type);
    }

    public static void jni_ReportScreen(String params) {
        ReferralHelper.ReportScreen(params);
    }

    public static void jni_GetGoogleToken() {
        PlayServiceHelper.GetActiveProfileToken();
    }

    public static String jni_GetFBToken() {
        if (SDLActivity.mSingleton.mFB != null)
            return SDLActivity.mSingleton.mFB.GetToken();
        return "";
    }

    public static int jni_GetFBTokenExpiration() {
        if (SDLActivity.mSingleton.mFB != null)
            return SDLActivity.mSingleton.mFB.GetTokenExpires();
        return 0;
    }

    public static void jni_mkdir(String dir) {
        File filesDir = SDLActivity.mSingleton.getFilesDir();
        File dirFile = new File(filesDir, "path");
        if (dirFile.mkdirs())
            IntLog.d("MC_dev", "jni_mkdir created dir: " + dir);
        else
            IntLog.d("MC_dev", "jni_mkdir failed to create dir: " + dir);
    }

    public static int jni_GetSignature() {
        try {
            PackageInfo info = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), PackageManager.GET_SIGNATURES);
            int k = 0;
            Signature[] signatures = info.signatures;
            for (Signature signature : signatures) {
                k += signature.hashCode();
            }
            IntLog.d("MCdev", "My signature: " + k);
            return k;
        } catch (Exception e) {
        }
        return 0;
    }

    public static int jni_GetLicCode() {
        return InnoLicenseChecker.GetLicCode();
    }

    public static int jni_IsLicOK() {
        return InnoLicenseChecker.IsLicOK();
    }

    public static String jni_GetInstallPackage() {
        try {
            String pname = SDLActivity.mSingleton.getPackageManager().getInstallerPackageName("com.elravo.crtd");
            if (pname == null)
                pname = "none";
            return pname;
        } catch (Exception e) {
            return "unknown";
        }
    }


    public static volatile boolean isDestroying = false;

    public static String jni_getDisp(String sku) {
        return GIServicesHelper.GetServices().GetPay().GetPriceWithCurrency(sku);
    }

    public static void jni_GetCallStack() {
        IntLog.d("MC_dev", "GetCallStack!!!: " + Log.getStackTraceString(new Exception()));
    }

    public static Object jni_GetContext() {
        return SDLActivity.mSingleton.getApplicationContext();
    }

    public static String jni_GetNewGoogleID() {
        MCAccountManager mc = MCAccountManager.getInst();
        return mc.GetGoogleID();
    }

    public static void jni_GoogleSignIn() {
        MCAccountManager mc = MCAccountManager.getInst();
        mc.SignIn();
    }

    public static int jni_GoogleSigned() {
        MCAccountManager mc = MCAccountManager.getInst();
        return mc.IsSignedToGoogle();
    }

    public static void jni_GpgsReconnectClient() {
        PlayServiceHelper.ReconnectClient();
    }


    public static boolean jni_IsTablet() {
        return SDLActivity.mSingleton.getResources().getBoolean(R.bool.isTablet);
    }

    public static ArrayList<Boolean> editBoxFree;
    public static ArrayList<EditText> editBoxes;

    protected static boolean mSurfaceCreated = false;
    public static boolean mainInit = false;

    public static void saveScreenshot(String name) {
        IntLog.d("TestRunner", "Taking screenshot");
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/test-screenshots/" + name + ".png");
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 90, os);
            os.flush();
        } catch (FileNotFoundException e) {
            IntLog.d("TestRunner", "FileNotFoundException" + e);
        } catch (IOException e) {
            IntLog.d("TestRunner", "IOException" + e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                    IntLog.d("TestRunner", "Success");
                } catch (Exception e) {
                    IntLog.d("TestRunner", "Exception" + e);
                }
            }
        }
    }

    public static String gPendingErrorTitle = null;
    public static String gPendingErrorMessage = null;
    public static String gPendingErrorButtonText = null;

    /**
     * The main method of the SDL thread    -    all C++ begins here
     */
    public void run() {
        IntLog.d("MC_dev", Environment.getExternalStorageDirectory().getAbsolutePath());

        IntLog.d("MC_dev", "_init 1");

        registerEnv(SDLActivity.mSingleton);

        IntLog.d("STM_dev", "Creating dump directory");

        try {
            String dumps = SDLActivity.mSingleton.getFilesDir().getAbsolutePath() + "/dumps";
            File dumpFolder = new File(dumps);
            dumpFolder.mkdir();
        } catch (Exception e) {
            IntLog.d("STM_dev", "Exception on dump directory creation");
        }

        mainInit = true;

        IntLog.d("MC_dev", "1");
        GrabLanguage();
        DecimalFormatSymbols symb = new DecimalFormatSymbols(Locale.getDefault());
        mcSetThousandsDelimeter((int) symb.getGroupingSeparator());
        IntLog.d("MC_dev", "SDLMain.run() C++ mcSetThousandsDelimeter called");

        // handle delayed intents
        if (SDLActivity.delayedIntent != null) {

            IntLog.d("MC_dev", "SDLMain.run() handling delayed intent " + SDLActivity.delayedIntent);
            mcNewIntent(SDLActivity.delayedIntent);
            SDLActivity.delayedIntent = null;
        }

        ConnectivityManager connManager = (ConnectivityManager) SDLActivity.mSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            try {
                boolean isCon = !(connManager.getActiveNetworkInfo() == null);
                mcOnConnectionChanged(isCon);
            } catch (SecurityException exc) {
                IntLog.e("STM_dev", "SDLMain.run() cm.getActiveNetworkInfo has thrown a SecurityException " + exc.toString());
            }
        }


        IntLog.d("MC_dev", "--- Ended loading: " + new Timestamp((new Date()).getTime()).getTime() / 10);

        RegisterAssetManager(SDLActivity.manager);

        editBoxFree = new ArrayList<Boolean>();
        editBoxes = new ArrayList<EditText>();

        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SDLActivity.mSurface = new SDLSurface(SDLActivity.mSingleton.getApplication());
                    SDLActivity.mSingleton.setContentView(SDLActivity.mSurface);

                    SDLActivity.mSurface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
                    SDLActivity.mSingleton.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (Build.VERSION.SDK_INT >= 19)
                        SDLActivity.mSingleton.getWindow().getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        );

                    for (int i = 0; i < 16; i++) {
                        RelativeLayout layout = new RelativeLayout(SDLActivity.mSingleton);
                        EditText edit = new ManagedEditText(SDLActivity.mSingleton);
                        edit.setText("");
                        edit.setInputType(InputType.TYPE_CLASS_TEXT);
                        edit.setSingleLine();
                        edit.setGravity(Gravity.CENTER);
                        if (Build.VERSION.SDK_INT >= 16) {
                            edit.setBackground(null);
                        } else {
                            edit.setBackgroundColor(0);
                        }
                        edit.setPadding(2, 2, 2, 2);
                        edit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
                        edit.setVisibility(View.INVISIBLE);

                        edit.setOnFocusChangeListener((new OnFocusChangeListener() {
                            private int ID;

                            private OnFocusChangeListener setParams(int id) {
                                this.ID = id;
                                return this;
                            }

                            public void onFocusChange(View view, boolean focused) {
                                if (mainInit) {
                                    mcOnTextFocus(this.ID, focused == true ? 1 : 0);
                                }
                            }
                        }).setParams(i + 1));

                        edit.addTextChangedListener((new TextWatcher() {
                            private int ID;

                            private TextWatcher setParams(int id) {
                                this.ID = id;
                                return this;
                            }

                            public void afterTextChanged(Editable edit) {

                            }

                            public void beforeTextChanged(CharSequence s, int start, int
                                    count, int after) {

                            }

                            public void onTextChanged(CharSequence s, int start, int
                                    before, int count) {
                                if (mainInit) {
                                    mcOnTextChange(this.ID, s.toString());
                                }
                            }
                        }).setParams(i + 1)
                        );

                        edit.setOnEditorActionListener(new OnEditorActionListener() {
                            private EditText text;

                            private OnEditorActionListener setParams(EditText text) {
                                this.text = text;
                                return this;
                            }

                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                                    InputMethodManager imm = (InputMethodManager) SDLActivity.mSingleton.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
                                    if (mainInit) {
                                        mcOnTextInput(text.getText().toString());
                                    }
                                    text.clearFocus();
                                    SDLActivity.RefixImmersive();
                                    return true;
                                }
                                return true;
                            }
                        }.setParams(edit));

                        layout.addView(edit);
                        SDLActivity.mSingleton.addContentView(layout, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                        editBoxFree.add(true);
                        editBoxes.add(edit);
                    }
                } catch (Exception e) {
                }
            }
        });

        IntLog.d("MC_dev", "Waiting for the surface to appear");

        // Wait until the surface exists or the activity starts being destroyed
        while (mSurfaceCreated == false && !isDestroying) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        if (isDestroying) {
            IntLog.d("MC_dev", "Aborted surface wait: destroying");
            mainInit = false;
            isDestroying = false;
            return;
        }

        IntLog.d("MC_dev", "Completed wait for the surface to appear");

        try {
            GIServicesHelper.EarlyInitIfNeeded();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        GIServicesHelper.GetServices().CreatePay().Init(SDLActivity.mSingleton, new GSPayListener() {
            @Override
            public void OnReadinessChanged(boolean ready) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnReadinessChanged: ready = " + ready);
            }

            @Override
            public void OnProductsAvailable(Set<String> SKUs) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnProductsAvailable: amount " + SKUs.size() + ": " + SKUs.toString());
            }

            @Override
            public void OnProductsFailed(GSPayFailReason reason, String errorMessage, Set<String> SKUs) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnProductsFailed: reason " + reason + ", full error info: " + errorMessage + ", cached SKUs amount: " + SKUs.size());
            }

            @Override
            public void OnUserSet(String userID, String marketplace) {
                IntLog.d("MC_dev", "GIPay" + GIServicesHelper.GetServices().GetPay().GetName() + " [main app]: OnUserSet: user ID: " + userID + ", store: " + marketplace);
            }

            @Override
            public void OnPurchaseSucceeded(String SKU, int quantity, String receiptID, String payload, String requestID, String fullInfo) {
                SDLActivity.mSingleton.hideProgressBar();

                String store = GIServicesHelper.GetServices().GetPay().GetName();
                IntLog.d("MC_dev", "-------------------------------------");
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: SKU: " + SKU);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: requestID: " + requestID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: receiptID: " + receiptID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: payload: " + payload);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: quantity: " + quantity);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseSucceeded: full response: " + fullInfo);

                PurchaseDatabase db = PurchaseDatabase.GetInstance(SDLActivity.mSingleton);
                db.insertOrder(receiptID, SKU, Consts.PurchaseState.PURCHASED, System.currentTimeMillis() / 1000L, payload + ";JsonStart" + fullInfo, fullInfo, "amazon");
                db.close();

                IntLog.d("MC_dev", "-------------------------------------");
            }

            @Override
            public void OnPurchaseFailed(GSPayFailReason reason, String SKU, String receiptID, String requestID, String payload, String fullErrorInfo) {
                SDLActivity.mSingleton.hideProgressBar();

                String store = GIServicesHelper.GetServices().GetPay().GetName();
                IntLog.d("MC_dev", "-------------------------------------");
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: SKU: " + SKU);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: reason: " + reason);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: requestID: " + requestID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: receiptID: " + receiptID);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: payload: " + payload);
                IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: full error info: " + fullErrorInfo);

                DeveloperPayload dp = DeveloperPayload.ParsePayload(payload);
                if (dp.isValid) {
                    IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: " + SKU + " / " + dp.mType + " / " + dp.mCode);
                    SDLMain.mcCancelItemRequest(SKU, dp.mType, dp.mCode);
                } else {
                    IntLog.d("MC_dev", "GIPay" + store + " [main app]: OnPurchaseFailed: invalid payload, cancel anyway");
                    SDLMain.mcCancelItemRequest(SKU, 0, 0);
                }
                IntLog.d("MC_dev", "-------------------------------------");
            }
        });

        if (GIServicesHelper.GetServices().GetPay().GetName().equals("Samsung"))
            GIServicesHelper.GetServices().GetPay().SetSKUExcessivePrefix("com.elravo.");

        GIServicesHelper.OnPayCreated();

        SDLActivity.mSingleton.runOnUiThread(new Runnable() {
            public void run() {
                IntLog.d("MC_dev", "videoSplash: created");
                SDLActivity.videoSplash = new ShowVideoSplash(SDLActivity.mSingleton);
                SDLActivity.mSurface.setVisibility(View.GONE);
            }
        });

        (new Thread(new Runnable() {
            public void run() {
                // Wait for the video to be finished
                while (mVideoEnded == false) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                SDLActivity.mSingleton.runOnUiThread(new Runnable() {
                    public void run() {
                        SDLActivity.mSurface.setVisibility(View.VISIBLE);
                        mcSetFlags(1432, 1);
                    }
                });
            }
        })).start();

        if (ContextCompat.checkSelfPermission(SDLActivity.mSingleton, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED) {
            IntLog.d("bodev", "--- Playing with offline socnet");
            setPlatformSocnet(5);
        } else {
            IntLog.d("bodev", "--- Playing with google socnet");
            setPlatformSocnet(3);
        }
        // Start our main C++ loop
        IntLog.d("MC_dev", "SDLMain.run() Calling C++ init");
        SDLActivity.nativeInit();
        mainInit = false;
        IntLog.d("MC_dev", "SDLMain.run() C++ thread terminated, calling exit()");
        // Stop our application
        SDLActivity.mSingleton.finish();
    }
}
