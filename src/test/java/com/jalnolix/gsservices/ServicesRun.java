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
    public final Backend backend = Backend.start();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public GSServices services;
    public String campaign;
    public GSService magic;
    private int awsBefore;

    public GSServices start(Map<String, Object> afConversion) throws Exception {
        AdsSettings.BASE_URL_V8 = backend.url("v8/");
        AdsSettings.BASE_URL_V8_DIRECT = backend.url("v8direct/");
        AppsFlyerLib.getInstance().setConversionData(afConversion);

        GSServices.SetApiVersion("v8");
        services = new GSServices(activity.getApplication(), "cr_test");
        services.GetABTestManager().SetABTestEnabled(true);
        services = services.Init(activity);
        services.InitTraf("YOUR_APPSFLYER_KEY", "guid-1");
        services.SetListener(new GSServicesListener() {
            @Override public void OnAppOpenAttribution(Map<String, String> data) {}
            @Override public void OnCampaignLoaded(String name) { campaign = name; }
            @Override public void OnInstallConversionDataLoaded(Map<String, String> data) {}
            @Override public void OnInstallConversionDataFailed(String error) {}
        });
        MobileAnalyticsManager aws = MobileAnalyticsManager.a(AWS_APP);
        awsBefore = (aws != null) ? aws.a().getRecordedEvents().size() : 0;
        services.GetStats().ActivateAWSSender(activity.getApplicationContext(), AWS_APP, "YOUR_AWS_POOL_ID", true);
        magic = services.InitGSMagic(activity);
        services.OnCreate();
        services.OnResume(activity);
        return services;
    }

    /** Runs the main looper until the condition holds (the SDK answers on its own threads and posts to the UI thread). */
    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The events the AWS stand-in recorded in this run (it outlives a test: its manager is a static one). */
    public List<AnalyticsEvent> awsEvents() {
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
        services.OnDestroy();
        backend.stop();
    }
}
