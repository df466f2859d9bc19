/*
 * Gameplay service that owns a bonus manager, a payment manager and a bonus tracker, each built
 * with a back-reference to it. It routes user, lifecycle, connectivity and settings callbacks to
 * the payment manager and incoming-bonus callbacks to the tracker. Init must supply the activity
 * before the service counts as initialized and before the tracker can launch bonus intents. It
 * also derives prize timing and scale from server settings and server time.
 */
package com.jalnolix.gsgameplay;

import android.app.Activity;
import android.content.Intent;

import com.jalnolix.gsgameplay.schema.BonusTracker;
import com.jalnolix.gsgameplay.bonuses.GSBonusManager;
import com.jalnolix.gsgameplay.payments.GSPaymentManager;
import com.jalnolix.gsservices.GSService;
import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;

public class GSGameplay implements GSService {
	protected GSServices services;
	protected Activity activity;

	protected GSBonusManager bonusManager;
	protected GSPaymentManager paymentManager;
	protected BonusTracker bonusTracker;

    protected String appId;

	public GSGameplay(GSServices services_) {
		activity = null;
		GSLogger.d("Created gameplay service");
		services = services_;

		bonusManager = new GSBonusManager(this);
		paymentManager = new GSPaymentManager(this);
		bonusTracker = new BonusTracker(this);
	}

	public GSServices GetServices() {
		return services;
	}

	public Activity GetActivity() {
		return activity;
	}

	public GSBonusManager GetBonusManager() {
		return bonusManager;
	}

	public GSPaymentManager GetPaymentManager() {
		return paymentManager;
	}

	public void Init(String appId_, Activity activity_) {
		appId = appId_;
		activity = activity_;
	}

    public int GetPrizeEndTime() {
        return services.GetSettings().GetSettingInt("prize_end", 0);
    }
    /**
     * Returns zero once the server time has passed prize_end, e.g. end 1000 at time 1200 gives 0,
     * while at time 900 it gives 100.
     */
    public int GetPrizeLeftTime() {
        long prize_end = GetPrizeEndTime();
        if(prize_end < services.GetServerTime()) {
            return 0;
        }
        return (int)(prize_end - services.GetServerTime());
    }
    /**
     * The prize_scale setting is a percentage clamped to 0.5..5.0, so 250 gives 2.5, 30 gives 0.5
     * and 800 gives 5.0; with no prize time left the scale is 1.
     */
    public float GetPrizeScale() {
        if(GetPrizeLeftTime() <= 0) {
            return 1;
        }

        float scale = services.GetSettings().GetSettingInt("prize_scale", 100) / 100.0f;
        if(scale < 0.5f) {
            scale = 0.5f;
        }
        if(scale >= 5.0f) {
            scale = 5.0f;
        }
        return scale;
    }

    public void OnNewIntent(Intent intent) {
        GSLogger.d("OnNewIntent");
        if(intent != null) {
            // Only the part before the first '#' is logged and reported, dropping any fragment of
            // the serialized intent.
            String url = intent.toUri(0).split("#")[0];
            GSLogger.d("URL: " + url);
            if(url != null && !url.isEmpty()) {
                services.GetStats().SendEventLegacy(new AdsEvent("launch.reason").With("intent", url));
            }
        }
    }

	@Override
	public void SetUserID(String userID) {
		paymentManager.SetUserID(userID);
	}

	@Override
	public void OnResume(Activity activity) {
		paymentManager.OnResume(activity);
	}

	@Override
	public void OnPause(Activity activity) {
		paymentManager.OnPause(activity);
	}

    @Override
    public boolean IsInitialized() {
        return activity != null;
    }

	@Override
	public void OnInternetAvailable() {
		paymentManager.OnInternetAvailable();
	}

	@Override
	public void OnSettingsUpdated() {
		paymentManager.OnSettingsUpdated();
	}

	@Override
	public void OnIncomingBonus(String placement, String bonus) {
		bonusTracker.handleIncomingBonus(placement, bonus);
	}

    /**
     * Drops everything from the first '#', so "x#y" is tracked as "x"; a bonus without '#' passes
     * through whole.
     */
    public void OnBonusGiven(String bonus) {
        String ourBonus = bonus.split("#")[0];
        bonusTracker.onBonusGiven(ourBonus);
    }

    public void OnBonusWontGive(String bonus) {
        String ourBonus = bonus.split("#")[0];
        bonusTracker.onBonusWontGive(ourBonus);
    }
}
