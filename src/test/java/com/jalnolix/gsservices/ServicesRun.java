package com.jalnolix.gsservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.AnalyticsEvent;
import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.appsflyer.AppsFlyerLib;
import com.jalnolix.gsservices.settings.AdsSettings;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Backend;

/** Starts GSServices the way GIServicesHelper.EarlyInitIfNeeded and onResume do, against the backend stand-in. */
public final class ServicesRun {
    public static final String AWS_APP = "YOUR_AWS_APP_ID";
    /**
     * Each run starts its own backend at construction, and stop() ends it.
     */
    public final Backend backend = Backend.start();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public GSServices services;
    public String campaign;
    public GSService magic;
    private int awsBefore;

    public GSServices start(Map<String, Object> afConversion) throws Exception {
        // These URLs are static, so every run points them at its own backend again. The fallback
        // test also moves BASE_URL.
        AdsSettings.BASE_URL_V8 = backend.url("v8/");
        AdsSettings.BASE_URL_V8_DIRECT = backend.url("v8direct/");
        AppsFlyerLib.getInstance().setConversionData(afConversion);

        GSServices.SetApiVersion("v8");
        services = new GSServices(activity.getApplication(), "cr_test");
        services.GetABTestManager().SetABTestEnabled(true);
        // The instance returned by Init is kept, and all later calls go to it.
        services = services.Init(activity);
        services.InitTraf("YOUR_APPSFLYER_KEY", "guid-1");
        services.SetListener(new GSServicesListener() {
            @Override public void OnAppOpenAttribution(Map<String, String> data) {}
            @Override public void OnCampaignLoaded(String name) { campaign = name; }
            @Override public void OnInstallConversionDataLoaded(Map<String, String> data) {}
            @Override public void OnInstallConversionDataFailed(String error) {}
        });
        MobileAnalyticsManager aws = MobileAnalyticsManager.a(AWS_APP);
        // The manager is static and keeps events from earlier tests; the count taken here lets
        // awsEvents return only this run's events. Before the first activation there is no
        // manager, so the count is 0.
        awsBefore = (aws != null) ? aws.a().getRecordedEvents().size() : 0;
        services.GetStats().ActivateAWSSender(activity.getApplicationContext(), AWS_APP, "YOUR_AWS_POOL_ID", true);
        magic = services.InitGSMagic(activity);
        // OnCreate comes before OnResume, in the order an activity goes through them.
        services.OnCreate();
        services.OnResume(activity);
        return services;
    }

    /** Runs the main looper until the condition holds (the SDK answers on its own threads and posts to the UI thread). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait gives up with an AssertionError after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs callbacks posted to the main looper; the 20 ms sleep gives the SDK's own
            // threads time to work.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The events the AWS stand-in recorded in this run (it outlives a test: its manager is a static one). */
    public List<AnalyticsEvent> awsEvents() {
        // This needs start() to have activated the AWS sender, or the manager here is null.
        List<AnalyticsEvent> all = MobileAnalyticsManager.a(AWS_APP).a().getRecordedEvents();
        return all.subList(awsBefore, all.size());
    }

    /** Their names ("a_settings_loaded" once settings are applied). */
    public List<String> awsEventNames() {
        List<String> names = new ArrayList<>();
        for (AnalyticsEvent e : awsEvents()) names.add(e.getEventType());
        return names;
    }

    public void stop() {
        // Threads are drained while the backend is still up, and only then is the backend stopped.
        services.OnDestroy();
        endAppThreads();
        backend.stop();
    }

    /** A process's end drops the app's threads. Here those still at work or sleeping out a delay (the A/B test's wait for the
     *  conversion, the video splash's timeout, ...) are woken and, with what they start, run to their end now, while the run's
     *  backend is up: else they act in the next test, on its launch and on the SDK's shared settings (its server URLs). */
    public static void endAppThreads() {
        // After 5 s it returns without failing, even if threads are still busy.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Thread> busy = new ArrayList<>();
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                // A thread counts as busy if it runs app code and is runnable or sleeping. Blocked
                // or waiting threads are not counted.
                if (t.getKey() != Thread.currentThread() && inApp(t.getValue())
                        && (t.getKey().getState() == Thread.State.RUNNABLE || sleeps(t.getValue()))) busy.add(t.getKey());
            }
            if (busy.isEmpty()) return;
            for (Thread t : busy) {
                // Only sleeping threads are interrupted; running ones are left to finish.
                if (sleeps(t.getStackTrace())) t.interrupt();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean sleeps(StackTraceElement[] stack) {
        // A thread counts as sleeping if its top frame is one of Thread's sleep methods.
        return stack.length > 0 && stack[0].getClassName().equals("java.lang.Thread") && stack[0].getMethodName().startsWith("sleep");
    }

    private static boolean inApp(StackTraceElement[] stack) {
        for (StackTraceElement f : stack) {
            // Any frame in the app's packages makes the thread an app thread.
            if (f.getClassName().startsWith("com.elravo.") || f.getClassName().startsWith("com.jalnolix.")) return true;
        }
        return false;
    }
}
