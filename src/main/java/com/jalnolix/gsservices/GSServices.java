/*
 * Central hub that owns the SDK's shared state and fans events out to pluggable service modules.
 * The constructor builds the user, settings, stats and A/B test objects, and Init binds an
 * activity, publishes the singleton and starts the remote settings loader. Optional modules are
 * created by reflection, set up through their public Init method and registered in a synchronized
 * list. Loader callbacks drive a four-value state, and until settings load, recorded events are
 * also parked in a queue that is flushed on success. Lifecycle, attribution and user-property
 * calls are forwarded to registered services and the payment module, while small values persist in
 * shared preferences and encoded cache files.
 */
package com.jalnolix.gsservices;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;

import com.jalnolix.gsservices.abtest.GSABTestManager;
import com.jalnolix.gsservices.billing.GSPay;
import com.jalnolix.gsservices.billing.GSPurchaseValidator;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.AdsSettingsLoader;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.settings.GSSettingsListener;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.stats.Stats;
import com.jalnolix.gsservices.stats.StatsSender;
import com.jalnolix.gsservices.utils.ConnectivityChecker;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProvider;
import com.jalnolix.gsservices.utils.GSAdvertisingIDProviderListener;
import com.jalnolix.gsservices.utils.GSDownloadQueue;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;
import com.jalnolix.gsservices.utils.InternetReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GSServices implements GSAdvertisingIDProviderListener {
    /**
     * Prefixes stamped onto events by RecordCustomEvent, RecordGameEvent and RecordInnerEvent
     * through dispatchEvent, so a single stats pipeline can tell the three sources apart.
     */
    public final String mEventPrefixCustom = "c";
    public final String mEventPrefixGame = "g";
    public final String mEventPrefixInner = "a";
    /**
     * Singleton slot. It is set only by Init and cleared by OnDestroy, so GetInstance returns null
     * before Init and after destroy, and the constructor and Init refuse to run while it is set.
     */
    private static GSServices instance = null;
    private GSServicesListener listener = null;
    private GSSettingsListener settingsListener;
    private InternetReceiver internetReceiver;
    private String campaign = null;
    /**
     * Guarded by conversionLock. It stays null until WithConversion or WithConversionFailed runs;
     * after that it is a map, and an empty one when the data was absent or failed.
     */
    private Map<String, String> conversionData = null;
    private final Object conversionLock = new Object();
    private Map<String, String> appOpenAttribution = null;
    /**
     * Registered services. Every access synchronizes on the list itself, and loops elsewhere
     * iterate the copy from GetServices so service callbacks run without holding the lock.
     */
    private List<GSService> services = new LinkedList<>();
    /**
     * Remembered broadcasts, together with prerollEnabled and incentives below. Each On... call
     * appends here after notifying current services, postConfigureService replays them to services
     * added later, and OnReconfigured empties them.
     */
    private List<Pair<String, JSONObject>> integrationActive = new LinkedList<>();
    private List<String> prerollEnabled = new LinkedList<>();
    private List<JSONObject> incentives = new LinkedList<>();
    private Context context;
    private User user;
    private ConnectivityChecker connectionMonitor = null;
    private GSPay pay = null;
    private GSAdvertisingIDProvider advIdProvider = null;
    private Application application = null;
    private Activity activity = null;
    private AdsSettingsLoader settingsLoader;
    private GSDownloadQueue downloadQueue;
    /**
     * Events recorded while settings were not loaded. Access synchronizes on the list, and
     * OnSettingsUpdated drains it.
     */
    private List<AdsEvent> delayedEvents;
    /**
     * Unix seconds at the last OnPause. Init sets it to 0, so the first OnResume sees a very large
     * gap and starts a new session.
     */
    private long lastPauseTime;
    private String appVersionName;
    private long appVersionCode;
    private String projectId;
    private GSSettings settings;
    private boolean loadingEnabled = false;
    private String lastNetwork = "";
    /**
     * Server clock minus local clock, in seconds. SetServerTime writes it and GetServerTime adds
     * it back.
     */
    protected long serverTimeDiff = 0;

    private Stats stats;

    private GSPurchaseValidator purchaseValidator;

    private String sdkVersion;

    private ServiceState state;

    /**
     * Settings loading state. It is WAITING after construction and LOADING once Init starts the
     * loader or a retry begins. OnSettingsUpdated sets LOADED and OnSettingsFailed sets FAILED.
     * Only FAILED lets TryToInit and dispatchEvent restart the loader.
     */
    enum ServiceState {
        SS_WAITING, SS_LOADED, SS_FAILED, SS_LOADING
    }

    private GSABTestManager ABTestManager;
    /**
     * Set by InitAds and cleared by OnDestroy. CreatePay reads it to raise the Amazon alert.
     */
    private boolean adsInitialized = false;

    public static GSServices GetInstance() {
        return instance;
    }

    /**
     * Besides logging, this flag gates the error dialogs in AlertError.
     */
    public static boolean GetLogging() {
        return GSSettings.mDebugLogging;
    }

    /**
     * Java-serializes the object and Base64-encodes the bytes. java.util.Base64 exists only from
     * API 26, so on older platforms the result is an empty string. An IOException propagates if
     * the object graph holds a non-serializable member.
     */
    public static String HashMapSerialize(java.io.Serializable obj) throws java.io.IOException {
        java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(outputStream);
        out.writeObject(obj);
        out.close();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            return Base64.getEncoder().encodeToString(outputStream.toByteArray());
        } else {
            return "";
        }
    }

    /**
     * Maps an API tag to a pair of primary and direct fallback URLs; for example "v8" sets
     * BASE_URL_V8 and then BASE_URL_V8_DIRECT. An unknown tag leaves both URLs unchanged. A null
     * tag makes the string switch throw NullPointerException, which the catch logs.
     */
    public static void SetApiVersion(String theApi) {
        GSLogger.d("SetApiVersion: theApi: " + theApi);
        try {
            switch (theApi) {
                case "v7" :
                    SetServer(AdsSettings.BASE_URL_V7);
                    SetServerFallback(AdsSettings.BASE_URL_V7_DIRECT);
                    break;
                case "v8" :
                    SetServer(AdsSettings.BASE_URL_V8);
                    SetServerFallback(AdsSettings.BASE_URL_V8_DIRECT);
                    break;
                default:
                    GSLogger.w("SetApiVersion: unknown server, won't be settled, default version stays");
                    break;
            }
        }
        catch (Exception e) {
            GSLogger.e("SetApiVersion: failed with exception: " + e.getMessage());
        }

        GSLogger.d("SetApiVersion: BASE_URL now: "+ AdsSettings.BASE_URL);
    }

    public static void SetDebugMirrorEvents(boolean flag) {
        GSLogger.d("SetDebugMirrorEvents: " + GSSettings.mDebugMirrorEvents + " -> " + flag);
        GSSettings.mDebugMirrorEvents = flag;
    }

    public static void SetEventsDebugMode(int mode) {
        AdsSettings.EVENTS_DEBUG_MODE = mode;
    }

    public static void SetLogging(boolean log) {
        GSLogger.d("SetLogging: " + GSSettings.mDebugLogging + " -> " + log);
        GSSettings.mDebugLogging = log;
    }

    /**
     * The base is assigned before RefreshURLs is called, so the refresh sees the new value.
     */
    public static void SetServer(String url) {
        AdsSettings.BASE_URL = url;
        AdsSettings.RefreshURLs();
        GSLogger.d("SetServer: base url: " + url);
    }
    public static void SetServerFallback(String url) {
        AdsSettings.FALLBACK_URL = url;
        GSLogger.d("SetServer: fallback url: " + url);
    }

    /**
     * Builds the part of the SDK that works without an activity; Init must follow before the
     * singleton is published. Because instance is set in Init rather than here, this guard only
     * rejects construction after a successful Init. State and stats are prepared before the crash
     * check, because a recorded crash travels through dispatchEvent, which reads both.
     */
    public GSServices(Application app, String projectId) throws Exception {
        if (instance != null) {
            GSLogger.d("GSSERVICES already inited");
            throw new Exception("Already inited");
        }

        // LOGGING INITING IS HERE
        GSLogger.d("Creating GSSERVICES");

        // Gives GSLogger a reference to this instance before the remaining setup runs.
        GSLogger.mServices = this;

        application = app;
        context = app.getApplicationContext();
        user = new User(this);
        delayedEvents = new LinkedList<>();

        this.projectId = projectId;

        settingsListener = null;

        advIdProvider = new GSAdvertisingIDProvider(this);
        advIdProvider.ListenerAdd(this);

        settings = new GSSettings(this);
        stats = new Stats(this);

        purchaseValidator = null;

        // The SDK version is the raw text of a bundled asset. If the asset cannot be opened,
        // LoadFile yields an empty string.
        sdkVersion = LoadFile("gsgs/v.json");

        state = ServiceState.SS_WAITING;

        // TODO: move in Init() method?
        // creating this manager once here as possibility to SetABTestEnabled() method
        ABTestManager = new GSABTestManager(this);

        // FIRST RUN SECTION
        // save install timestamp on first installation and remember, just once
        ensureInstallTimestamp();

        // TECHNICAL SECTION
        // do some check if also crashed in the same session
        checkCrashOnPreviousLaunch();

        // USER RELATION SECTION
        // apply early known user data from cache
        user.UpdatePropertiesFromCache();
    }

    /**
     * Registers a service but rejects a second instance of exactly the same runtime class; a
     * subclass counts as a different class. An uninitialised service is still added, with only a
     * warning, and null is ignored.
     */
    private void addService(GSService service) {
        GSLogger.d("GSServices: AddService: " + ((service != null) ? service.toString() : null));
        if (service != null) {
            if (!service.IsInitialized()) {
                GSLogger.w("GSServices: AddService: service we are trying to add isn't initialized, some problems may occur lately");
            }

            // The duplicate check and the add share one lock, so two threads cannot both pass the
            // check for the same class.
            synchronized (services) {
                Class clazz = service.getClass();
                for(GSService cs : services) {
                    Class curent_clazz = cs.getClass();

                    if (curent_clazz.equals(clazz)) {
                        GSLogger.e("GSServices: AddService: service of type '" + curent_clazz.toString() + "' already exists");
                        return;
                    }
                }

                services.add(service);
                GSLogger.d("GSServices: AddService: success");
            }
        }
    }

    /**
     * Instantiates a service by class name through its public constructor that takes GSServices,
     * unless a server setting disables it. Returns null when the service is disabled, when the
     * class or constructor is missing, when construction throws, or when the object is not a
     * GSService; each of these is only logged.
     */
    private GSService createService(String clazz,String service_name){
        GSLogger.d("GSServices: Trying to create " + service_name);

        Object o = null;
        GSService gs_service = null;
        try {
            // check if we shouldn't init service (for example on test flows etc)
            if(settings.GetSettingInt(clazz+ "_disabled", 0) == 1) {
                GSLogger.w("GSServices: service '" + clazz + "' is disabled with server flag");
            } else {
                Class cls = Class.forName(clazz);
                o = cls.getConstructor(GSServices.class).newInstance(this);

                if (o instanceof GSService) {
                    gs_service = (GSService) o;
                } else {
                    GSLogger.e("GSServices: Can't create " + service_name + " - instance isn't a GI service");
                }
            }
        }
        catch (Exception e) {
            GSLogger.e("GSServices: Can't create " + service_name + " by reflection: " + e.getMessage());
        }

        if (gs_service != null) {
            GSLogger.d("GSServices: " + service_name + " created!");
        }
        return gs_service;
    }

    private GSPay findPay(boolean logIfMissing) {
        if (pay == null && logIfMissing) {
            GSLogger.e("GSServices: GetPay: GSPay is null (have you forgot to call CreatePay()?)");
        }
        return pay;
    }

    /**
     * Uses the same reflection scheme as createService but has no server disable flag. A missing
     * class is logged at debug level, because CreatePay probes several modules in sequence.
     */
    private GSPay createNativePay(String clazz, String clazz_name) {
        GSLogger.d("GSServices: Trying to create native pay " + clazz_name);

        Object o = null;
        GSPay gs_pay = null;
        try {
            Class cls = Class.forName(clazz);
            o = cls.getConstructor(GSServices.class).newInstance(this);

            if (o instanceof GSPay) {
                gs_pay = (GSPay) o;
            } else {
                GSLogger.e("GSServices: Can't create native pay " + clazz_name + " - instance isn't a GSPay");
            }
        }
        catch (Exception e) {
            GSLogger.d("GSServices: Can't create native pay " + clazz_name + " by reflection, exception: " + e.getMessage() + " (" + e.toString() + ")");
        }

        if (gs_pay != null) {
            GSLogger.d("GSServices: native pay " + clazz_name + " created!");
        }
        return gs_pay;
    }

    /**
     * Brings a newly created service up to date. This happens only once settings have loaded: the
     * remembered integration, preroll and incentive broadcasts are replayed in arrival order,
     * followed by OnSettingsUpdated. Before that point nothing is replayed here.
     */
    private void postConfigureService(GSService service) {
        GSLogger.d("GSServices: PostConfigureService: try service: " + service.toString());
        if(IsInited()) {
            GSLogger.d("GSServices: PostConfigureService: already inited (settings loaded), so let's post configure");

            for (Pair<String, JSONObject> al : integrationActive) service.OnIntegrationActive(al.first, al.second);
            for (String s : prerollEnabled) service.OnPrerollEnabled(s);
            for (JSONObject o : incentives) service.OnInsentive(o);

            // if settings are already loaded, we definitely should notify services about
            if(state == ServiceState.SS_LOADED) {
                service.OnSettingsUpdated();
            }
        }
    }

    /**
     * Runs on the UI thread, posted from OnServiceActive, which has already checked that listener
     * is non-null.
     */
    private void notifyServiceCreated(GSService service) {
        listener.OnServiceCreated(service);
    }

    /**
     * Logs the message, may show a dialog, and always records an "error_alert" inner event. The
     * dialog needs debug logging on, the server setting named by flag not switched off (a missing
     * setting counts as on), and a bound activity. dialog_show_called is true when posting to the
     * UI thread succeeded, not when the dialog actually appeared.
     */
    public void AlertError(String message, String flag) {

        boolean canDispalyAlert = false;
        GSLogger.e(message, false);

        if(GetLogging() && GetSettings().GetSettingInt(flag, 1) == 1){
            if (activity != null) {
                try {
                    canDispalyAlert = true;
                    activity.runOnUiThread(() -> showErrorDialog(message));
                }
                catch (Exception e) {
                    canDispalyAlert = false;
                    GSLogger.e("GSServices: AlertError: Cannot run ui thread to show alert dialog, exception: " + e.getMessage());
                }
            } else {
                canDispalyAlert = false;
                GSLogger.e("GSServices: AlertError: Cannot show alert dialog as mActivity is null, call GSServices.Init() earlier before initializing subsystem");
            }
        }

        RecordInnerEvent(new AdsEvent("error_alert")
                .With("error", message)
                .With("flag", flag)
                .With("dialog_show_called", canDispalyAlert)
                );
    }

    /**
     * Runs on the UI thread. Failures while building or showing the dialog are caught and logged
     * here, so AlertError never learns of them.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).setTitle("Error").setMessage(message).setCancelable(true).show();
        }
        catch (Exception e) {
            GSLogger.e("GSServices: AlertError: Cannot show alert dialog, exception: " + e.getMessage());
        }
    }

    /**
     * Returns a persistent device ID, generating a random UUID on first use or when the stored
     * value is empty. The ID is written with SetSetting into the same preferences file that the
     * two-argument GetLocalSettingString reads.
     */
    public String CreateOrLoadDevID() {
        String data = GetLocalSettingString("devid", null);

        if (data == null || data.isEmpty()) {
            data = UUID.randomUUID().toString();
            SetSetting("devid", data); // save any way, improve integrity
        }

        return data;
    }

    /**
     * Creates the payment module once by probing optional implementations in a fixed order:
     * Amazon, Samsung, Huawei, Google, Facebook, Cloud. The first class that loads wins. A repeat
     * call returns the existing module but still pushes OnSettingsUpdated to it. When no module is
     * present the result is null.
     */
    public GSPay CreatePay() {
        if (pay != null) {
            GSLogger.w("GSServices: CreatePay: GSPay is already created, will return it");
        }
        else {
            pay = createNativePay("com.jalnolix.gspayamazon.GSPayAmazon", "GSPayAmazon");
            if (pay == null) pay = createNativePay("com.jalnolix.gspaysamsung.GSPaySamsung", "GSPaySamsung");
            if (pay == null) pay = createNativePay("com.jalnolix.gspayhuawei.GSPayHuawei", "GSPayHuawei");
            if (pay == null) pay = createNativePay("com.jalnolix.gspaygoogle.GSPayGoogle", "GSPayGoogle");
            if (pay == null) pay = createNativePay("com.jalnolix.gspayfacebook.GSPayFacebook", "GSPayFacebook");
            if (pay == null) pay = createNativePay("com.jalnolix.gspaycloud.GSPayCloud", "GSPayCloud");
        }

        if (pay == null) {
            GSLogger.e("GSServices: CreatePay: GSPay wasn't created (have you forgot to add native pay module in gradle?)");
        }
        else {
            pay.OnSettingsUpdated();

            // TODO: somehow check GSOffers and other potential component to use
            if (pay.GetName().equals("Amazon") && adsInitialized) {
                AlertError("GSServices: CreatePay: GSPay implementation created on Amazon platform while GSAds is also activated (shouldn't be)", "services_check_ads_init_amazon");
            }
         }

        return pay;
    }

    public GSABTestManager GetABTestManager() {
        return ABTestManager;
    }

    public Activity GetActivity() {
        return activity;
    }

    public GSAdvertisingIDProvider GetAdvertisingIDProvider() {
        return advIdProvider;
    }

    public String GetAppVersionName() {
        return appVersionName;
    }

    public long GetAppVersionCode() {
        return appVersionCode;
    }

    public Application GetApplication() {
        return application;
    }

    /**
     * Returns the connectivity type. Before Init, connectionMonitor is null, so the call throws
     * and -1 is returned; any other failure also gives -1.
     */
    public int GetConnectionState() {
        try {
            return connectionMonitor.getConnectionType();
        } catch (Exception e) {
            GSLogger.e("GSServices: GetConnectionState failed with exception: " + e.getMessage());
        }
        return  -1;
    }

    public Context GetContext() { return context; }

    public Map<String, String> GetConversionData() {
        synchronized (conversionLock) {
            return conversionData;
        }
    }

    /**
     * Returns a snapshot copied under the list lock, so callers can iterate while new events keep
     * arriving.
     */
    public List<AdsEvent> GetDelayedEvents() {
        synchronized (delayedEvents) {
            return new LinkedList<>(delayedEvents);
        }
    }

    public GSDownloadQueue GetDownloadQueue() {
        return downloadQueue;
    }

    public String GetLastNetwork() {
        return lastNetwork;
    }

    /**
     * Reads a string from the preferences file named by sender; eventName only labels the log
     * line. Any exception, for instance from the context cleared by OnDestroy, returns base.
     */
    public String GetLocalSettingString(String sender, String eventName, String key, String base) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(sender, Context.MODE_PRIVATE);
            String value = prefs.getString(key, base);
            GSLogger.d(eventName + ": GetLocalSettingString (" + sender +  "): success: " + key + " = '" + value + "'");
            return value;
        } catch (Exception e) {
            GSLogger.d(eventName + ": GetLocalSettingString (" + sender + "): exception: " + e.getMessage());
        }
        return base;
    }

    /**
     * A key stored with a different type makes SharedPreferences.getLong throw ClassCastException.
     * That is caught here, and base is returned.
     */
    public long GetLocalSettingLong(String sender, String eventName, String key, long base) {
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(sender, Context.MODE_PRIVATE);
            long value = prefs.getLong(key, base);
            GSLogger.d(eventName + ": GetLocalSettingLong (" + sender +  "): success: " + key + " = '" + value + "'");
            return value;
        } catch (Exception e) {
            GSLogger.d(eventName + ": GetLocalSettingLong (" + sender + "): exception: " + e.getMessage());
        }
        return base;
    }

    /**
     * Returns a Configuration orientation constant, or 0 (ORIENTATION_UNDEFINED) while no activity
     * is bound.
     */
    public int GetOrientation() {
        return (activity != null) ? activity.getResources().getConfiguration().orientation : 0;
    }

    public GSPay GetPay() {
        return findPay(true);
    }

    public String GetProjectID() { return projectId; }

    public GSPurchaseValidator GetPurchaseValidator() { return purchaseValidator; }

    public String GetSDKVersion() {
        return sdkVersion;
    }

    public String GetServerCountry() {return user.GetServerCountry(); }

    public boolean GetServerOrganic() {return user.GetServerOrganic(); }

    /**
     * Local Unix seconds shifted by serverTimeDiff. For example, local 1000000 with a diff of 100
     * returns 1000100.
     */
    public long GetServerTime(){
        long curDate = System.currentTimeMillis() / 1000;
        return curDate+serverTimeDiff;
    }

    public long GetServerTimeDiff() {
        return serverTimeDiff;
    }

    /**
     * Copies the list under its lock. Callers may iterate the copy, or register services while
     * iterating, without ConcurrentModificationException.
     */
    public List<GSService> GetServices() {
        LinkedList<GSService> list = new LinkedList<>();

        synchronized(services) {
            for (GSService service : services) list.add(service);
        }

        return list;
    }

    /**
     * Both of these getters read GSSettings.TRAF_FILENAME, the file the SetSetting overloads
     * write. Any read failure, including a type mismatch, falls back to base.
     */
    public boolean GetSettingBoolean(String key, boolean base) {
        boolean result = base;

        try {
            SharedPreferences prefs = context.getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            result = prefs.getBoolean(key, base);
        }
        catch (Exception e) {
            GSLogger.w("GetSettingBoolean '" + key + "' (default '" + base + "') failed: " + e.getMessage());
        }

        return result;
    }

    public long GetSettingLong(String key, long base) {
        long result = base;

        try {
            SharedPreferences prefs = context.getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            result = prefs.getLong(key, base);
        }
        catch (Exception e) {
            GSLogger.w("GetSettingLong '" + key + "' (default '" + base + "') failed: " + e.getMessage());
        }

        return result;
    }

    public GSSettings GetSettings() {
        return settings;
    }

    public Stats GetStats() {
        return stats;
    }

    public User GetUser() {
        return user;
    }

    /**
     * Completes startup with the main activity. It publishes the singleton, switches to the
     * application context, starts connectivity monitoring and starts settings loading. It throws
     * on a second Init, or on a null activity after raising an alert. It must follow the
     * constructor, because the A/B test manager created there decides whether loading may begin
     * without waiting for internet.
     */
    public GSServices Init(Activity mainActivity) throws Exception {
        // this is full init according to all the Services interface, so log our intention
        GSLogger.d("Initing GSSERVICES");

        if (instance != null) {
            GSLogger.d("GSSERVICES already inited");
            throw new Exception("Already inited");
        }

        if (mainActivity == null) {
            AlertError("GSServices: Init: Trying to init services with null activity", "services_init_check_activity");
            throw new Exception("null activity passed");
        }

        instance = this;

        activity = mainActivity;

        // we should use only application-wide context, so be sure to select right one
        context = mainActivity.getApplicationContext();

        connectionMonitor = new ConnectivityChecker(mainActivity.getApplicationContext(), this);
        internetReceiver = new InternetReceiver(this);
        //enter the ab tests for loading settings without waiting internet here
        loadingEnabled = ABTestManager.GetABTestAllowSettingsLoading();

        downloadQueue = new GSDownloadQueue();

        // The state becomes LOADING before the loader exists. Events recorded meanwhile are
        // queued, but they do not trigger a retry, which starts only from FAILED.
        state = ServiceState.SS_LOADING;
        settingsLoader = new AdsSettingsLoader(this, projectId, loadingEnabled);

        lastPauseTime = 0;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            appVersionName = pInfo.versionName;
            // versionCode is an int; the long field only widens it.
            appVersionCode = pInfo.versionCode;
        }
        catch (Exception e) {
            appVersionName = "cannot get (exception: " + e.getMessage() + ")";
            appVersionCode = 0;
        }

        // Trying to tell as much info as we know during the startup, while we know nothing about ongoing purchase subsystem
        GSLogger.d("GSSERVICES inited, app version name: " + appVersionName + ", app version code: " + appVersionCode + ", project ID: " + projectId + ", SDKVersion: " + GetSDKVersion());

        return this;
    }

    /**
     * Creates and initialises the ads module, passing the activity and projectId to its Init. The
     * flag is set before creation, so a second call throws even if this attempt failed. When
     * creation fails, findInitMethod returns null and invoke throws inside the try, so the result
     * is only a log line and a null return.
     */
    public GSService InitAds(Activity activity) throws Exception {
        if (adsInitialized) {
            throw new Exception("Ads already inited");
        }

        // The alert is informational only: ads initialisation continues after it.
        if (IsPayActive("Amazon")) {
            AlertError("GSServices: InitAds: trying to init Ads while they are closed for Amazon platform for now", "services_check_ads_init_amazon");
        }

        adsInitialized = true;

        GSService gsAds = createService("com.jalnolix.gsads.GSAds","GSAds");

        Method method = findInitMethod(gsAds);
        try {
            method.invoke(gsAds, activity, projectId);
            postConfigureService(gsAds);
            addService(gsAds);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSAds: " + e.getMessage());
        }

        return gsAds;
    }

    /**
     * Follows the pattern shared by the other initialisers. The module is created by reflection,
     * its first public Init method is invoked with module-specific arguments, remembered
     * broadcasts are replayed, and the service is registered. Any failure is logged, and the
     * service, possibly null, is returned unregistered.
     */
    public GSService InitD2D(String site_url, String pushAppId) {
        GSService service = createService("com.jalnolix.gsd2d.GSD2DService", "GSD2DService");
        Method method = findInitMethod(service);
        try	{
            method.invoke(service, site_url, pushAppId);
            postConfigureService(service);
            addService(service);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init " + "GSD2DService" + ": " + (e.getCause() != null ? e.getCause().getMessage() : "null cause") + ", message: " + e.getMessage());
        }

        return service;
    }

    /**
     * Unlike the other initialisers, this one registers the consent module only when the module
     * reports itself initialised after Init. The OneTrust parameters are the only argument passed
     * to Init.
     */
    public GSService InitGSConsent(Activity activity, JSONObject jsonOneTrustParams) {
        GSService gsConsent = createService("com.jalnolix.gsconsent.GSConsent", "GSConsent");
        Method method = findInitMethod(gsConsent);
        try {
            method.invoke(gsConsent, jsonOneTrustParams);
            postConfigureService(gsConsent);

            if (gsConsent.IsInitialized()) {
                addService(gsConsent);
            }
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSConsent: " + e.getMessage());
        }

        return gsConsent;
    }

    public GSService InitGSMagic(Activity activity) {
        GSService gsmagic = createService("com.jalnolix.gsmagic.GSMagic", "GSMagic");
        Method method = findInitMethod(gsmagic);
        try {
            method.invoke(gsmagic,activity);
            postConfigureService(gsmagic);
            addService(gsmagic);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSMagic: " + e.getMessage());
        }

        return gsmagic;
    }

    public GSService InitGameplay(Activity activity) {
        GSService gsgameplay = createService("com.jalnolix.gsgameplay.GSGameplay", "GSGameplay");
        Method method = findInitMethod(gsgameplay);
        try {
            method.invoke(gsgameplay, projectId, activity);
            postConfigureService(gsgameplay);
            addService(gsgameplay);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSGameplay: " + e.getMessage());
        }

        return gsgameplay;
    }

    // TODO: notraf should go right after TRAF, so TRAF should grant this interface and purpose to fulfill GSServices request immediately
    public GSService InitNoTraf(Application app) {
        GSService gsnotraf = createService("com.jalnolix.gsnotraf.GSNoTraf", "GSNoTraf");
        Method method = findInitMethod(gsnotraf);
        try {
            method.invoke(gsnotraf, app);
            postConfigureService(gsnotraf);
            addService(gsnotraf);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSNoTraf: " + e.getMessage());
        }

        return gsnotraf;
    }

    /**
     * Passes the application context rather than the activity, and skips postConfigureService.
     * Remembered broadcasts and an already finished settings load are therefore not replayed to
     * this module.
     */
    public GSService InitNotifications(Activity activity, String senderID) {
        GSService gsnotifications = createService("com.jalnolix.gsnotifications.GSNotifications", "GSNotifications");
        Method method = findInitMethod(gsnotifications);
        try {
            method.invoke(gsnotifications, activity.getApplicationContext(), senderID);
            addService(gsnotifications);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSNotifications: " + e.getMessage());
        }

        return gsnotifications;
    }


    public GSService InitTraf(String appBackupKey, String appRatingKey){
        GSService gstraf = createService("com.jalnolix.gstraf.GSTraf", "GSTraf");
        Method method = findInitMethod(gstraf);
        try {
            method.invoke(gstraf, appBackupKey, appRatingKey);
            postConfigureService(gstraf);
            addService(gstraf);
        }
        catch(Exception e) {
            // Reflective invoke wraps errors in InvocationTargetException, whose own message is
            // usually null, so the cause is logged too.
            GSLogger.e("GSServices: Can't init GSTraf: " + e.getMessage() + ", cause: " + ((e.getCause() != null) ? e.getCause().toString() : "null"));
        }

        return gstraf;
    }

    public GSService InitWebview(Activity activity) {
        GSService webviewService = createService("com.jalnolix.gswebview.GSWebViewService", "GSWebView");
        Method method = findInitMethod(webviewService);
        try {
            method.invoke(webviewService, activity);
            postConfigureService(webviewService);
            addService(webviewService);
        }
        catch(Exception e) {
            GSLogger.e("GSServices: Can't init GSWebView: " + e.getMessage());
        }

        return webviewService;
    }

    /**
     * True when a non-empty advertising ID is known but the hash of its encoded form differs from
     * the "advid_hash" saved after the last successful upload. With no upload yet, the saved value
     * defaults to -1, so any other hash reads as pending. The hash is String.hashCode widened to
     * long, which matches what applyAdvertisingId stores.
     */
    public boolean IsADVIDPending() {
        String advid = user.GetADVID();
        if (advid != null && !advid.isEmpty()) {
            String encode = GSUtils.Encode(advid.toString());
            long hash = encode.hashCode();
            long savedHash = GetSettingLong("advid_hash", -1L);
            if (hash != savedHash ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null rather than false when the UI mode service is unavailable or throws, so callers
     * can tell "unknown" apart from "not a TV".
     */
    public Boolean IsAndroidTV() {
        Boolean result;
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);

            if (uiModeManager != null) {
                result = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
            } else {
                result = null;
            }
        }
        catch (Exception e) {
            GSLogger.w("IsAndroidTV: exception: " + e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * True when now is strictly after the first-seen install time and within intervalS seconds of
     * it. For example, install 1000, now 1500 and interval 3600 gives 1500 > 1000 and 500 < 3600,
     * so the install is fresh. A call in the same second as the install returns false. Reading the
     * timestamp stores one if it is missing.
     */
    public boolean IsFreshInstall(long intervalS) {
        long installTimeStamp = getInstallTimestamp();
        long currentTimeStamp = System.currentTimeMillis() / 1000;

        return (currentTimeStamp > installTimeStamp) && (currentTimeStamp - installTimeStamp < intervalS);
    }

    /**
     * Only LOADED counts; FAILED, LOADING and WAITING all read as not inited.
     */
    public boolean IsInited() {
        return (state == ServiceState.SS_LOADED);
    }

    public boolean IsInternetConnected() { return (connectionMonitor != null && connectionMonitor.isInternetConnected()); }

    public boolean IsLocalSettingPresent(String sender, String eventName, String key) {
        boolean result = false;

        try {
            result = context.getApplicationContext().getSharedPreferences(sender, Context.MODE_PRIVATE).contains(key);
        }
        catch (Exception e) {
            GSLogger.w("IsSettingPresent '" + key + "' failed: " + e.getMessage());
        }

        return result;
    }

    /**
     * Compares the payment module's GetName with the given name without logging a missing module,
     * and returns false when no module has been created.
     */
    public boolean IsPayActive(String name) {
        GSPay pay = findPay(false);

        return (pay != null) && pay.GetName().equals(name);
    }

    public boolean IsWaiting() {
        return (state == ServiceState.SS_WAITING);
    }

    public String LoadEncodedFile(String fileName) {
        return LoadEncodedFile(fileName, false);
    }

    /**
     * Reads a bundled asset as text, joining lines with "\n" and adding no trailing newline, so
     * "a\nb\n" yields "a\nb". On failure the text read so far is returned, which is empty if the
     * asset could not be opened.
     */
    public String LoadFile(String filePath){
        StringBuilder buf = new StringBuilder();
        BufferedReader json = null;

        try {
            json = new BufferedReader(new InputStreamReader(context.getAssets().open(filePath)));
            String str;
            while ((str = json.readLine()) != null) {
                if (buf.length() != 0) buf.append("\n");
                buf.append(str);
            }
        } catch (Exception e) {
            GSLogger.d("Failed to load file: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (json != null) {
                try {
                    json.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return buf.toString();
    }

    /**
     * Each service is guarded separately, so one that throws does not stop the rest. The payment
     * module is called last, outside any guard.
     */
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (GSService s : GetServices()) {
            try {
                s.OnActivityResult(requestCode, resultCode, data);
            }
            catch(Exception e) {
                GSLogger.e("OnActivityResult failed: " + e.getMessage());
            }
        }

        GSPay pay = findPay(false);
        if (pay != null) {
            pay.OnActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Activates a stats backend by sender name and ignores other senders. For AWS the args must
     * hold "app" and "key" strings; otherwise getString throws JSONException to the caller.
     */
    public void OnAnalyticsActive(String sender, JSONObject args) throws JSONException {
        if (sender.equals(Stats.SENDER_AWS)) {
            String app = args.getString("app");
            String key = args.getString("key");

            GetStats().ActivateAWSSender(context.getApplicationContext(), app, key, false);
        }
        else if (sender.equals(Stats.SENDER_FIREBASE)) {
            GetStats().ActivateFirebaseSender(false);
        }
    }

    /**
     * Stores the attribution so SetListener can replay it. A null argument becomes an empty map in
     * the field, but the listener receives the raw argument.
     */
    public void OnAppOpenAttribution(Map<String, String> data) {
        appOpenAttribution = data;

        if (appOpenAttribution == null) {
            appOpenAttribution = new HashMap<>();
        }

        if (listener != null) {
            listener.OnAppOpenAttribution(data);
        }
        GSLogger.d("GSServices: OnAppOpenAttribution: size: " + appOpenAttribution.size());
    }

    public void OnCreate() {
        GSLogger.d("GSServices: OnCreate");
        stats.OnCreate();
    }

    /**
     * Tears down shared state so that a new instance can be constructed: services are cleared, and
     * the singleton and context are dropped. After this, the preference and cache helpers hit a
     * null context and return their defaults from inside their catch blocks.
     */
    public void OnDestroy() {
        GSLogger.d("GSServices: OnDestroy");

        GSPay pay = findPay(false);
        if(pay != null) pay.OnDestroy();
        synchronized(services) { services.clear(); }
        context = null;

        adsInitialized = false;
        instance = null;
    }

    public void OnIncomingBonus(String name, String type) {
        for (GSService s : GetServices()) {
            s.OnIncomingBonus(name, type);
        }
    }

    /**
     * Callback from the advertising ID provider registered in the constructor. A failed lookup is
     * only logged, and the LAT flag is not acted on.
     */
    @Override
    public void OnInfoReceived(boolean result, boolean LAT, String advertisingID) {
        GSLogger.d("OnInfoReceived ADVID: result = " + result + ", LAT: " + LAT + ", advertising ID = " + advertisingID);
        if (result) {
            applyAdvertisingId(advertisingID);
        }
    }

    /**
     * Notifies the registered services first, then remembers the data so that services created
     * later receive it through postConfigureService.
     */
    public void OnInsentive(JSONObject data) {
        for (GSService s : GetServices()) {
            s.OnInsentive(data);
        }
        incentives.add(data);
    }

    public void OnIntegrationActive(String adsID, JSONObject data) {
        for (GSService s : GetServices()) {
            s.OnIntegrationActive(adsID, data);
        }
        integrationActive.add(new Pair<>(adsID, data));
    }

    /**
     * Reconnection hook. It notifies services, retries a failed settings load, and uploads the
     * advertising ID again if its current value was never sent successfully.
     */
    public void OnInternetAvailable() {
        for (GSService s : GetServices()) {
            s.OnInternetAvailable();
        }

        // reconnected, so we can try to reload settings immediately, try to init if still not
        TryToInit();

        if (IsADVIDPending()) {
            applyAdvertisingId(user.GetADVID());
        }
    }

    /**
     * The retry runs before services hear of the session, so a failed load is already restarting
     * when they react.
     */
    public void OnNewSession() {
        // so it's new session, if required, so try to init if still not
        TryToInit();

        for (GSService s : GetServices()) {
            s.OnNewSession();
        }
    }

    /**
     * Requires Init, because internetReceiver is created there. The pause time is stored in
     * seconds for the new-session check in OnResume.
     */
    public void OnPause(Activity activity) {
        GSLogger.d("GSServices: OnPause");

        for (GSService s : GetServices()) {
            s.OnPause(activity);
        }

        // TODO: shouldn't this go first?
        internetReceiver.onPause(activity);
        stats.OnPause();

        lastPauseTime = System.currentTimeMillis() / 1000;

        GSPay pay = findPay(false);
        if(pay != null) pay.OnPause();

        advIdProvider.OnPause();
    }

    public void OnPrerollEnabled(String sender) {
        for (GSService s : GetServices()) {
            s.OnPrerollEnabled(sender);
        }
        prerollEnabled.add(sender);
    }

    /**
     * Clears only the replay lists: services already registered keep what they received, and
     * services created later start without those broadcasts.
     */
    public void OnReconfigured() {
        GSLogger.d("GSServices: OnReconfigured");

        // other secondary initializers
        integrationActive.clear();
        prerollEnabled.clear();
        incentives.clear();
    }

    /**
     * Mirrors OnPause: services, internet receiver and stats are resumed first, then the
     * new-session check runs, then payment and advertising ID are resumed. Requires Init, because
     * internetReceiver is created there.
     */
    public void OnResume(Activity activity)  {
        GSLogger.d("GSServices: OnResume");
        for (GSService s : GetServices()) {
            s.OnResume(activity);
        }
        // TODO: shouldn't this go first?
        internetReceiver.onResume(activity);
        stats.OnResume();

        long curTime = System.currentTimeMillis() / 1000;
        // A new session starts only when strictly more than NEW_SESSION_TIME seconds passed since
        // the last pause. For example, a pause at 5000 followed by a resume at 5000 +
        // NEW_SESSION_TIME does not start one, but one second later does.
        if (curTime - lastPauseTime > AdsSettings.NEW_SESSION_TIME) {
            OnNewSession();

            // Settings are reloaded on a new session unless the server setting "reload_settings"
            // holds something other than 1; a missing setting counts as 1.
            if(settings.GetSettingInt("reload_settings", 1) == 1) UpdateSettings();
        }

        GSPay pay = findPay(false);
        if(pay != null) pay.OnResume();

        advIdProvider.OnResume();
    }

    /**
     * Only the "ONETRUST" id is handled: it creates the consent module unless one is already
     * registered, and the listener is told on the UI thread. Creating a service needs a bound
     * activity. Any other id only produces a log line.
     */
    public void OnServiceActive(String id, JSONObject config) {
        GSService service = null;
        if (id.compareTo("ONETRUST") == 0) {
            // TODO: maybe just to re-check if there an already created service gsconsoe to check for double calls?
            if (!hasServiceOfClass("class com.jalnolix.gsconsent.GSConsent")) {
                service = InitGSConsent(activity, config);
            }
            else {
                GSLogger.d("GSServices: OnServiceActive: for ID '" + id + "', service is already presented, skip creation");
            }
        }

        GSLogger.d("GSServices: OnServiceActive: for ID '" + id + "' with data '" + config.toString() + "' service created is: " + service);
        if (service != null && listener != null) {
            GSService createdService = service;
            activity.runOnUiThread(() -> notifyServiceCreated(createdService));
        }
    }

    /**
     * Marks the load as FAILED, so the next TryToInit, OnInternetAvailable, OnNewSession or
     * recorded event restarts loading.
     */
    public void OnSettingsFailed(String message) {
        state = ServiceState.SS_FAILED;

        for (GSService s : GetServices()) {
            s.OnSettingsFailed(message);
        }

        if (settingsListener != null) {
            settingsListener.OnSettingsFailed(message);
        }
    }

    /**
     * The state switches to LOADED first, so events recorded from inside the callbacks below go
     * straight out rather than into the queue. Services, stats, the delayed-event flush, the
     * listener, server time, payment and A/B tests then follow, in that order.
     */
    public void OnSettingsUpdated() {
        state = ServiceState.SS_LOADED;

        for (GSService s : GetServices()) {
            s.OnSettingsUpdated();
        }
        GetStats().OnInit();
        GetStats().OnSettingsUpdated();

        // now we can send delayed events if there are some (so it was blocked before settings load)
        synchronized(delayedEvents) {
            for (AdsEvent e : delayedEvents) {
                GetStats().SendQueued(e);
            }

            delayedEvents.clear();
        }

        if (settingsListener != null) {
            settingsListener.OnSettingsUpdated();
        }

        // Server time comes from the "time" setting, in seconds; see SetServerTime.
        SetServerTime(settings.GetSettingInt("time", 0));

        GSPay pay = this.pay;
        if (pay != null) {
            pay.OnSettingsUpdated();
        }

        ABTestManager.OnSettingsUpdated();
    }

    public void OnUserUpdated() {
        for (GSService s : GetServices()) {
            s.OnUserUpdated();
        }
    }

    public void RecordCustomEvent(AdsEvent event){
        dispatchEvent(mEventPrefixCustom, event);
    }
    /**
     * Same path as the custom and inner variants; only the prefix differs.
     */
    public void RecordGameEvent(AdsEvent event){
        dispatchEvent(mEventPrefixGame, event);
    }
    public void RecordInnerEvent(AdsEvent event){
        dispatchEvent(mEventPrefixInner, event);
    }

    /**
     * Needs CreatePay to have run first; until then the listener is dropped with a warning.
     */
    public void RegisterGameplayListener(IGSGameplayListener listener) {
        GSPay pay = this.pay;

        if (pay != null) {
            pay.RegisterGameplayListener(listener);
        }
        else {
            GSLogger.w("GSServices: RegisterGameplayListener: payment not created yet");
        }
    }

    /**
     * Removes the key only when it is present, and returns true only in that case. apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    public boolean RemoveLocalSetting(String sender, String eventName, String key) {
        boolean result = false;

        try {
            if (IsLocalSettingPresent(sender, eventName, key)) {
                SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(sender, Context.MODE_PRIVATE);
                SharedPreferences.Editor es = prefs.edit();
                es.remove(key);
                es.apply();
                result = true;
                GSLogger.d(eventName + ": RemoveLocalSetting (" + sender + "): success: " + key);
            }
            else {
                GSLogger.d(eventName + ": RemoveLocalSetting (" + sender + "): key isn't present: " + key);
            }
        } catch (Exception e) {
            GSLogger.d(eventName + ": RemoveLocalSetting (" + sender + "): exception: " + e.getMessage());
        }

        return result;
    }

    public void SaveEncodedFile(String fileName, String content) {
        SaveEncodedFile(fileName, content, false);
    }

    public void SaveLocalSetting(String sender, String eventName, String key, String value) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(sender, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            editor.apply();

            GSLogger.d(eventName + ": SaveLocalSetting (" + sender + "): success: " + key + " = " + value);
        }
        catch (Exception e) {
            GSLogger.d(eventName + ": SaveLocalSetting (" + sender + "): exception: " + e.getMessage());
        }
    }

    public void SetLastNetwork(String name) {
        GSLogger.d("Last network: " + name);
        lastNetwork = name;
    }

    /**
     * Makes the listener sticky: campaign, conversion data and app-open attribution that arrived
     * earlier are replayed immediately, so registration order does not matter. Conversion data is
     * read under its lock.
     */
    public void SetListener(GSServicesListener listener) {
        this.listener = listener;

        if (campaign != null) {
            listener.OnCampaignLoaded(campaign);
        }

        Map<String, String> data;
        synchronized (conversionLock) {
            data = conversionData;
        }
        if (data != null) {
            listener.OnInstallConversionDataLoaded(data);
        }

        if(appOpenAttribution != null) {
            listener.OnAppOpenAttribution(appOpenAttribution);
        }

    }

    /**
     * Does nothing when the value is unchanged. Otherwise it propagates the value to the loader,
     * which is absent before Init, and to every registered service.
     */
    public void SetLoadingEnabled(boolean loadingEnabled){
        if(this.loadingEnabled == loadingEnabled)
            return;

        this.loadingEnabled = loadingEnabled;

        AdsSettingsLoader loader = this.settingsLoader;
        if(loader != null) loader.setLoadingEnabled(loadingEnabled);

        for (GSService s : GetServices()) {
            s.LoadingEnabled(loadingEnabled);
        }

    }
    public void SetPurchaseValidator(GSPurchaseValidator value) {
        this.purchaseValidator = value;
    }

    /**
     * Stores server seconds minus local seconds. For example, server 1000100 and local 1000000
     * give a diff of 100.
     */
    public void SetServerTime(long serverTime){
        long curDate = System.currentTimeMillis() / 1000;
        serverTimeDiff = serverTime - curDate;
        GSLogger.d("Got server time diff: " + serverTimeDiff + " " + serverTimeDiff + "/" + curDate);
    }

    public void SetSetting(String key, String value){
        try {
            SharedPreferences prefs = context.getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor es = prefs.edit();
            es.putString(key, value);
            es.apply();
        }
        catch (Exception e) {
            GSLogger.w("SetSetting '" + key + "' = '" + value + "' failed: " + e.getMessage());
        }
    }

    public void SetSetting(String key, boolean value){
        try {
            SharedPreferences prefs = context.getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor es = prefs.edit();
            es.putBoolean(key, value);
            es.apply();
        }
        catch (Exception e) {
            GSLogger.w("SetSetting '" + key + "' = '" + value + "' failed: " + e.getMessage());
        }
    }

    /**
     * This long overload persists the upload hashes and the install timestamp.
     */
    public void SetSetting(String key, long value){
        try {
            SharedPreferences prefs = context.getSharedPreferences(GSSettings.TRAF_FILENAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor es = prefs.edit();
            es.putLong(key, value);
            es.apply();
        }
        catch (Exception e) {
            GSLogger.w("SetSetting '" + key + "' = '" + value + "' failed: " + e.getMessage());
        }
    }

    public void SaveLocalSetting(String sender, String eventName, String key, long value) {
        try {
            SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(sender, Context.MODE_PRIVATE).edit();
            editor.putLong(key, value);
            editor.apply();
            GSLogger.d(eventName + ": SaveLocalSetting (" + sender + "): success: " + key + " = " + value);
        }
        catch (Exception e) {
            GSLogger.d(eventName + ": SaveLocalSetting (" + sender + "): exception: " + e.getMessage());
        }
    }

    /**
     * Retries loading only after a failure; WAITING, LOADING and LOADED are left alone, so
     * repeated calls while a load is running do not stack reloads.
     */
    public void TryToInit() {
        // TODO: here some logic is needed, in which it's possible to check, if there should be attempt (so not too frequent like when pause & resume etc)

        // time to settings reload if previous one invoked OnSettingsFailed()
        if (state == ServiceState.SS_FAILED) {
            // so we are trying again
            state = ServiceState.SS_LOADING;

            settingsLoader.reload(false, null);
        }
    }

    public void UpdateLastPayTimestamp() {
        // Stored in milliseconds, unlike the second-based timestamps elsewhere in this class.
        user.SaveLastPayTimestamp(System.currentTimeMillis());
    }

    /**
     * Requires Init, because settingsLoader is created there. Unlike the retries, this passes the
     * settings listener to the loader.
     */
    public void UpdateSettings() {
        GSLogger.d("Update settings");
        // TODO: should we check user id, or should let the process go, but reject in case of failure?
        settingsLoader.reload(true, settingsListener);
    }

    /**
     * The AFID goes to stats, the user and every registered service; conversion uploads read it
     * back from the user.
     */
    public GSServices WithAFID(String afid) {
        GSLogger.d("With AFID: " + afid);

        GetStats().SetAFID(afid);

        user.SetAFID(afid);
        for (GSService s : GetServices()) s.SetAFID(afid);
        return this;
    }

    public GSServices WithBigIap(boolean bigIap) {
        GSLogger.d("With big iap: " + bigIap);

        user.SetBigIap(bigIap);
        return this;
    }

    /**
     * Takes install attribution. The campaign comes from "campaign", else "fb_campaign_name", else
     * ""; a null map also gives "". The data is stored (null becomes an empty map), the listener
     * and services are notified, and the data is uploaded unless the hash of its encoded JSON
     * matches "conversion_hash". The hash is saved only on success, so a failed upload is retried
     * by the next call with the same data.
     */
    public GSServices WithConversion(Map<String,String> conversion) {

        String campaign = null;
        // A null map makes get throw NullPointerException; the empty catch turns that into "no
        // campaign".
        try { campaign = conversion.get("campaign"); } catch (Exception e) { }
        if (campaign == null) { try { campaign = conversion.get("fb_campaign_name"); } catch (Exception e) { } }
        if (campaign == null) campaign = "";
        this.campaign = campaign;

        if (listener != null) {
            listener.OnCampaignLoaded(campaign);
        }

        synchronized (conversionLock) {
            conversionData = conversion;
            if (conversionData == null) {
                conversionData = new HashMap<>();
            }
        }

        if (listener != null) {
            listener.OnInstallConversionDataLoaded(conversion);
        }

        for (GSService s : GetServices()) {
            s.OnConversionLoaded(conversion);
        }

        GSLogger.d("With WithConversion: " + (conversion != null ? conversion.size() : 0));

        // A JSONObject built from an empty map serialises as "{}", so null and empty conversions
        // share one hash.
        JSONObject convertedObject = new JSONObject(conversion != null ? conversion : new HashMap<String, String>());
        GSLogger.d("JSON: " + convertedObject);

        String encode = GSUtils.Encode(convertedObject.toString());

        final long hash = encode.hashCode();
        long savedHash = GetSettingLong("conversion_hash",-1L);
        if(hash==savedHash){
            GSLogger.d("No need to send conversion - is the same as it was");
            return this;
        }

        String url = AdsSettings.CONVERSION_URL
                +"&app="+ projectId
                +"&afid="+user.GetAFID()
                +"&c=" +encode;

        new GSHTTPHelper(url)
        .MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnError(String error) {
                GSLogger.d("Conversion save error: " + error);
            }

            @Override
            public void OnSuccess(String content) {
                GSLogger.d("Conversion saved: " + content);

                // Saved only after the server answered, from the HTTP callback.
                SetSetting("conversion_hash",hash);
            }
        });

        return this;
    }

    /**
     * Failure resets the stored data to an empty map rather than null, so GetConversionData then
     * returns an empty map. The campaign is left unchanged.
     */
    public GSServices WithConversionFailed(String error) {
        synchronized (conversionLock) {
            conversionData = new HashMap<>();
        }

        if (listener != null) {
            listener.OnInstallConversionDataFailed(error);
        }

        for (GSService s : GetServices()) {
            s.OnConversionFailed(error);
        }

        return this;
    }

    public GSServices WithCountry(String country) {
        GSLogger.d("With country: " + country);

        user.SetUserCountry(country);

        for (GSService s : GetServices()) {
            s.SetUserCountry(country);
        }

        return this;
    }

    public GSServices WithCustomProperty(String name, int value) {
        GSLogger.d("With custom property: " + name + " / " + value);

        user.SetCustomProperty(name, value);

        return this;
    }

    public GSServices WithDaysSinceInstall(int daysSinceInstall) {
        GSLogger.d("With days since install: " + daysSinceInstall);

        user.SetDaysSinceInstall(daysSinceInstall);
        for (GSService s : GetServices()) s.SetDaysSinceInstall(daysSinceInstall);
        return this;
    }

    public GSServices WithDaysSincePayment(int daysSincePayment) {
        GSLogger.d("With days since payment: " + daysSincePayment);

        user.SetDaysSincePayment(daysSincePayment);
        return this;
    }

    public GSServices WithIap(boolean iap) {
        GSLogger.d("With iap: " + iap);

        user.SetUserIap(iap);
        for (GSService s : GetServices()) s.SetUserIap(iap);
        return this;
    }

    /**
     * This listener receives the loader result after UpdateSettings, as well as the
     * OnSettingsUpdated and OnSettingsFailed notifications.
     */
    public GSServices WithListener(GSSettingsListener listener) {
        settingsListener = listener;

        return this;
    }

    public GSServices WithOrganic(boolean organic) {
        GSLogger.d("With organic: " + organic);

        user.SetUserOrganic(organic);
        for (GSService s : GetServices()) s.SetUserOrganic(organic);
        return this;
    }

    public GSServices WithSender(StatsSender sender) {
        GSLogger.d("With stats sender: " + sender);

        GetStats().WithSender(sender);

        return this;
    }

    public GSServices WithServerData(String country, String organic) {
        GSLogger.d("Loaded server data, country: " + country + " and conversion: " + organic);

        // Organic is true only for the exact string "ORGANIC"; a null organic throws
        // NullPointerException out of this method.
        user.SetServerData(country, organic.equals("ORGANIC"));

        return this;
    }

    public GSServices WithSessionNum(int sessionNum) {
        GSLogger.d("With session: " + sessionNum);

        user.SetSessionNum(sessionNum);

        return this;
    }

    public GSServices WithSubscription(boolean paying) {
        GSLogger.d("With subscription: " + paying);

        user.SetSubscription(paying);
        return this;
    }

    /**
     * Sets the user ID everywhere, then uploads a held-back advertising ID, because
     * applyAdvertisingId waits until a user ID exists.
     */
    public GSServices WithUser(String userID) {
        GSLogger.d("With user: " + userID);

        user.SetUserID(userID);
        GetStats().SetUserID(userID);
        for (GSService s : GetServices()) s.SetUserID(userID);

        // now we can send it if we have some advid yet
        if (IsADVIDPending()){
            applyAdvertisingId(user.GetADVID());
        }

        return this;
    }
    public GSServices WithUserLevel(int level) {
        GSLogger.d("With level: " + level);

        user.SetUserLevel(level);

        return this;
    }

    public boolean IsLocalSettingPresent(String key) {
        return IsLocalSettingPresent(GSSettings.TRAF_FILENAME, "default", key);
    }

    public String GetLocalSettingString(String key, String defaultvalue) {
        return GetLocalSettingString(GSSettings.TRAF_FILENAME, "default", key, defaultvalue);
    }

    /**
     * Reads a file in the cache dir and joins its lines with no separator, which also drops the
     * newline SaveEncodedFile appends. The text is then decoded. Any failure, including a missing
     * file, yields "". The is_url_safe choice must match the one used when saving.
     */
    public String LoadEncodedFile(String fileName, boolean is_url_safe) {
        String result = "";
        try {
            File cache = cacheFile(fileName);

            // BufferedReader for reading data as string
            BufferedReader bufReader = new BufferedReader(new FileReader(cache));

            String line = null;
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }

            // close BufferedReader
            bufReader.close();

            // work with received data string
            result = is_url_safe ? GSUtils.DecodeURLSafe(result) : GSUtils.Decode(result);
        }
        catch (Exception e) {
            GSLogger.d("Failed to load encoded file: " + e.getMessage());
            result = "";
        }

        return result;
    }

    /**
     * Overwrites the cache file with the encoded content followed by the line separator that
     * println adds. Failures are only logged.
     */
    public void SaveEncodedFile(String fileName, String content, boolean is_url_safe) {
        try {
            File cache = cacheFile(fileName);

            // create printWriter
            PrintWriter printWriter = new PrintWriter(new FileOutputStream(cache, false));
            printWriter.println(is_url_safe ? GSUtils.EncodeURLSafe(content) : GSUtils.Encode(content));

            // close PrintWriter
            printWriter.close();
        }
        catch (Exception e) {
            GSLogger.d("Failed to save encoded file: " + e.getMessage());
        }
    }

    /**
     * Reverses HashMapSerialize by Base64-decoding and reading one Java object. Decoding happens
     * only on API 26 and later, matching the serializer.
     */
    public static Object HashMapDeserialize(String string) throws java.io.IOException, java.lang.ClassNotFoundException {

        byte[] serializedObject = new byte[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            serializedObject = Base64.getDecoder().decode(string);
        }
        java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(serializedObject));
        Object deserializedObject = in.readObject();
        in.close();
        return deserializedObject;
    }

    /**
     * Records the ID on the user. It is uploaded once a user ID is known and its hash differs from
     * the saved "advid_hash". The hash is stored only after a successful response, so an error
     * leaves the ID pending for IsADVIDPending to retry on the next reconnect or WithUser.
     */
    private GSServices applyAdvertisingId(String advertisingID) {

        GSLogger.d("With ADVID internal: " + advertisingID);
        user.SetADVID(advertisingID);

        if (user.GetUserID() == null || user.GetUserID().isEmpty()) {
            // delay until we will know user id
            GSLogger.d("Not sending advid now: no user id");
            return this;
        }

        // now we can send it
        String encode = GSUtils.Encode(advertisingID.toString());
        final long hash = encode.hashCode();
        long savedHash = GetSettingLong("advid_hash",-1L);
        if(hash==savedHash){
            GSLogger.d("No need to send advid - is the same as it was");
            return this;
        }

        String url = AdsSettings.ADVID_URL
                +"&app="  + projectId
                +"&user_id=" +user.GetUserID()
                +"&advid=" + encode;

        new GSHTTPHelper(url)
        .MakeRequest(true, new GSHTTPListener() {
            @Override
            public void OnError(String error) {
                GSLogger.d("Advid save error: " + error);
            }

            @Override
            public void OnSuccess(String content) {
                GSLogger.d("Advid saved: " + content);

                // save hash to know that we already updated remote server
                SetSetting("advid_hash",hash);
            }
        });

        return this;

    }

    /**
     * Stamps the prefix and, while settings are not loaded, also queues the event for replay.
     * There is no early return, so the event still goes to Stats and to every service immediately.
     * Queuing an event after a failed load restarts loading.
     */
    private void dispatchEvent(String prefix,AdsEvent event){
        event.SetPrefix(prefix);

        // if we are not sure settings are configured (by default until research says otherwise), let's put event into special queue to send them later
        if (state != ServiceState.SS_LOADED) {
            synchronized(delayedEvents) {
                GSLogger.d("Added delayed event to send later: " + event.mEventName);
                delayedEvents.add(event);
            }

            // so let's check if we can retsart settings loading
            if (state == ServiceState.SS_FAILED) {
                // so we are trying again
                state = ServiceState.SS_LOADING;
                settingsLoader.reload(false, null);
            }
        }

        // we can sent event
        Stats stats = GetStats();
        if (stats != null) stats.SendEvent(event);

        for (GSService s : GetServices()) {
            s.IncomingEvent(event);
        }
    }

    /**
     * Returns the first public method named Init, inherited ones included. getMethods has no
     * defined order, so when overloads exist, which one is picked is not fixed. A null service
     * gives null.
     */
    private Method findInitMethod(GSService service){
        if(service!=null) {
            Method[] initMethods = service.getClass().getMethods();
            for (Method method : initMethods) if (method.getName().equals("Init")) return method;
        }
        return null;
    }

    /**
     * Compares Class.toString, which reads "class " plus the fully qualified name, for example
     * "class com.jalnolix.gsconsent.GSConsent". Only that exact class matches.
     */
    private boolean hasServiceOfClass(String gsConsentClassName) {
        for(GSService s: GetServices()) {
            String clazz = s.getClass().toString();
            if(s.getClass().toString().compareTo(gsConsentClassName) == 0)
                return true;
        }
        return false;
    }

    private long getInstallTimestamp() {
        return ensureInstallTimestamp();
    }

    /**
     * Reads the first-seen time in seconds, storing the current second when the value is absent
     * (0). getInstallTimestamp routes here, so a plain read also creates the value.
     */
    private long ensureInstallTimestamp() {
        long installTs = GetSettingLong("install_timestamp", 0L);
        if (installTs == 0) {
            installTs = (System.currentTimeMillis() / 1000);
            SetSetting("install_timestamp", installTs);
        }

        return installTs;
    }

    /**
     * Uses the app cache dir. A null context after OnDestroy throws here, and the calling method's
     * catch absorbs it.
     */
    private File cacheFile(String fileName) {
        File cache = context.getCacheDir();
        return new File(cache.getAbsolutePath(), fileName);
    }

    /**
     * Uses reflection: it finds FirebaseCrashlytics.getInstance, then didCrashOnPreviousExecution
     * on the returned instance, and records a "crashed" inner event when that returns true. If the
     * library is not bundled, Class.forName throws and the check ends with a warning.
     */
    private void checkCrashOnPreviousLaunch() {
        boolean result = false;

        // Crashlytics is looked up by reflection, so the check only works when the app bundles it
        try {
            Method crashlytics_get_method = null;
            Method did_crashlytics_crash_method = null;
            Object loaded_crashlytics_class_instance = null;

            Class loaded_crashlytics_class = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            Method[] loaded_crashlytics_class_methods = loaded_crashlytics_class.getMethods();
            for (Method method : loaded_crashlytics_class_methods) {
                if(method.getName().equals("getInstance")) {
                    crashlytics_get_method = method;
                    loaded_crashlytics_class_instance = crashlytics_get_method.invoke(null);
                    GSLogger.d("GSServices: CheckCrashOnPreviousLaunch: crashlytics instance found");

                    Method[] crashlytics_class_instance_methods = loaded_crashlytics_class_instance.getClass().getMethods();
                    for (Method method2 : crashlytics_class_instance_methods) {
                        if (method2.getName().equals("didCrashOnPreviousExecution")) {
                            did_crashlytics_crash_method = method2;
                            break;
                        }
                    }
                    if (did_crashlytics_crash_method != null) {
                        break;
                    }
                }
            }

            if (did_crashlytics_crash_method != null) {
                // The reflected method returns a boxed Boolean, which is unboxed here.
                result = ((Boolean)did_crashlytics_crash_method.invoke(loaded_crashlytics_class_instance)).booleanValue();
                GSLogger.d("GSServices: CheckCrashOnPreviousLaunch: result with reflected operations: " + result);
            }
        }
        catch (Exception e) {
            GSLogger.w("GSServices: CheckCrashOnPreviousLaunch: exception: " + e.getMessage());
        }

        if (result) {
            RecordInnerEvent(new AdsEvent("crashed"));
        }
    }
}
