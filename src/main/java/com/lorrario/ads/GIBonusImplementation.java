/*
 * Bridges bonus-manager calls to native code through package-private methods and the native
 * onBonusLoaded callback. Loading is asynchronous: success calls onBonusLoaded, and each failure
 * schedules another attempt 30 seconds later, repeating until a load succeeds. Every call goes
 * through GIAdsManager's bonus manager, so GIAdsManager.init must have run first. Saving uses
 * getSaveString, then bonusStringSaved with the stored string; restoring passes a saved string to
 * setBonusStringFromSave.
 */
package com.lorrario.ads;

import android.util.Log;

import com.elravo.gigameplay.bonus.Bonus;
import com.elravo.gigameplay.bonus.BonusListener;
import com.elravo.gigameplay.bonus.BonusManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GIBonusImplementation
{
    private final static String LOG_TAG = "GIAdsBonus";
    
    
    /**
     * 30 * 1000 = 30,000 ms between a failed load and the next attempt.
     */
    private static final int REQUEST_REPEAT_DELAY = 30 * 1000;	// 30 seconds
    
    void GIBonus_loadBonuses()
    {
    	GIAdsManager.getInstance().getBonusManager().loadBonuses(new BonusListener()
		{
			@Override
			public void OnBonusesLoaded()
			{
				Log.v(LOG_TAG, "Bonus load complete");
				onBonusLoaded();
			}

			@Override
			public void OnBonusesFailed()
			{
				Log.v(LOG_TAG, "Bonus load failed, repeat reqest after some time");

				// Each failure creates its own Timer, which calls this whole method again.
				new Timer().schedule(new TimerTask()
				{
					@Override
					public void run()
					{
						GIBonus_loadBonuses();
					}
				}, REQUEST_REPEAT_DELAY);
	        }
		});
    }
    
    void GIBonus_setBonusStringFromSave(String saveString)
    {
    	GIAdsManager.getInstance().getBonusManager().restoreFromString(saveString);
    }

    GIBonusData[] GIBonus_getUnconfirmedBonuses()
    {
    	List<Bonus> bonuses = GIAdsManager.getInstance().getBonusManager().getUnconfirmedBonuses();
    	
    	// The array has the same length and order as the unconfirmed list, and each Bonus is
    	// copied into a new GIBonusData.
    	GIBonusData[] result = new GIBonusData[bonuses.size()];
		for (int i = 0 ; i < bonuses.size() ; ++i)
		{
	    	Bonus _bonus = bonuses.get(i);
	    	
			GIBonusData data = new GIBonusData();
			data.id = _bonus.getId();
			data.type = _bonus.getType();
			// The amount is boxed into an Integer and unboxed back into the int field.
			data.amount = new Integer(_bonus.getAmount());

	    	result[i] = data;
		}

		return result;
    }

	/**
	 * Confirms only the first unconfirmed bonus with a matching id; an unknown id is only logged.
	 */
	void GIBonus_confirmBonus(long id)
	{
    	BonusManager bonusManager = GIAdsManager.getInstance().getBonusManager();

		// Find the bonus to confirm by its id
		for (Bonus b : bonusManager.getUnconfirmedBonuses())
		{
			if (b.getId() == id)
			{
				bonusManager.confirmBonus(b);
				return;
			}
		}
		
		Log.v(LOG_TAG, "No bonus to confirm");
    }
	
	String GIBonus_getSaveString()
	{
		return GIAdsManager.getInstance().getBonusManager().getSaveString();
	}

	void GIBonus_bonusStringSaved(String saveString)
	{
		GIAdsManager.getInstance().getBonusManager().markSaved(saveString);
	}
	
	// native calls
	private native void onBonusLoaded();
}
