/*
 * Tracks server-issued bonuses through a confirm cycle. LoadBonuses fetches the user's bonus list,
 * splits it into unconfirmed bonuses and ids already confirmed locally, and sends queued
 * confirmations back as a URL parameter. ConfirmBonus records an id as confirmed, queues it and
 * asks the save listener to persist state. GetBonusDataForSave and BonusDataLoaded encode and
 * restore the confirmed ids, and BonusDataSaved triggers a reload so queued confirmations reach
 * the server.
 */
package com.jalnolix.gsgameplay.bonuses;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSHTTPHelper;
import com.jalnolix.gsservices.utils.GSHTTPListener;
import com.jalnolix.gsservices.utils.GSLogger;
import com.jalnolix.gsservices.utils.GSUtils;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSBonusManager {
	protected GSGameplay gameplay;
	protected List<GSBonus> unconfirmedBonuses;
	protected List<Long> pendingConfirmIds;
    protected List<Long> confirmedIds;

	protected BonusSaveListener saveListener;

	public GSBonusManager(GSGameplay gameplay_) {
		gameplay = gameplay_;
		unconfirmedBonuses = new LinkedList<GSBonus>();
		confirmedIds = new LinkedList<Long>();
        pendingConfirmIds = new LinkedList<Long>();
	}

	/**
	 * Replaces confirmedIds with the ids from the decoded {"bonuses":[...]} object; if decoding or
	 * parsing fails first the old ids stay, while a bad element leaves only the ids read before
	 * it.
	 */
	public void BonusDataLoaded(final String data) {
		try {
			String raw = GSUtils.Decode(data);
			JSONObject json = new JSONObject(raw);
			JSONArray bonus_ids = json.getJSONArray("bonuses");

			confirmedIds = new LinkedList<Long>();
			for(int i=0; i<bonus_ids.length(); i++) {
				confirmedIds.add(bonus_ids.getLong(i));
			}
		} catch(Exception err) {
			GSLogger.d("Failed to load bonus data: " + err.getMessage());
		}
	}

	public void BonusDataSaved(final String data) {
		// reload bonuses to send pending confirmations
		if(pendingConfirmIds.size() > 0) {
			reloadBonuses();
		}
	}

	/**
	 * The stats event fires only the first time an id is confirmed, but the id is queued for
	 * confirmation on every call.
	 */
	public void ConfirmBonus(GSBonus bonus) {
		unconfirmedBonuses.remove(bonus);
		if(!confirmedIds.contains(bonus.GetID())) {
			confirmedIds.add(bonus.GetID());
			gameplay.GetServices().GetStats().SendEventLegacy(new AdsEvent("a_Bonus_received")
					.With("type", bonus.GetType())
					.With("amount_string", bonus.GetAmount())
					.With("identifier", Long.toString(bonus.GetID()))
                    .With("ts", Long.toString(bonus.GetTS()))
			);
		}
		pendingConfirmIds.add(bonus.GetID());
		if(saveListener != null) {
			saveListener.onSaveRequested();
		}
	}

	/**
	 * Produces the form BonusDataLoaded reads back, e.g. ids 5 and 9 become {"bonuses":[5,9]}
	 * before encoding; returns an empty string if building it fails.
	 */
	public String GetBonusDataForSave() {
		try {
			JSONArray bonusIds = new JSONArray(confirmedIds);
			JSONObject bonus_data = new JSONObject();
			bonus_data.put("bonuses", bonusIds);
			String raw = bonus_data.toString();
			GSLogger.d("Saving bonuses: " + raw);
			return GSUtils.Encode(raw);
		} catch(Exception err) {
			GSLogger.d("Failed to prepare bonus data");
		}
		return "";
	}

	public List<GSBonus> GetUnconfirmedBonuses() {
		return unconfirmedBonuses;
	}

	public void LoadBonuses(final GSBonusListener bonusListener) {
		String url = AdsSettings.BONUS_URL + "app=" + gameplay.GetServices().GetProjectID() + "&user=" + gameplay.GetServices().GetUser().GetUserID();
		// Each queued id is followed by a comma, so ids 5 and 9 are sent as confirm=5,9,
		if(pendingConfirmIds.size() > 0) {
			String confirmVal = "";
			for(Long id : pendingConfirmIds) {
				confirmVal += id + ",";
			}
			url += "&confirm=" + confirmVal;
		}

		GSLogger.d("Loading bonuses from: " + url);
		GSHTTPHelper request = new GSHTTPHelper(url);
		request.MakeRequest(true, new GSHTTPListener() {
			@Override
			public void OnError(String err) {
				GSLogger.d("Failed to load bonuses: " + err);
				if(bonusListener != null) {
					bonusListener.OnBonusesFailed();
				}
			}

			@Override
			public void OnSuccess(String data) {
				GSLogger.d("Loaded bonuses: " + data);
				// Both lists are rebuilt from this response, so queued ids are dropped unless the
				// server still lists those bonuses.
				unconfirmedBonuses = new LinkedList<GSBonus>();
				pendingConfirmIds = new LinkedList<Long>();
				try {
					JSONObject json = new JSONObject(data);
					JSONArray bonuses_all = json.getJSONArray("bonuses");
					for(int i=0; i<bonuses_all.length(); i++) {
						JSONObject object = bonuses_all.getJSONObject(i);
						GSBonus bonus = new GSBonus(
							object.getLong("id"),
                            object.getLong("ts"),
                            object.getLong("state"),
                            object.getString("type"),
                            object.getString("amount")
                        );
						// A bonus the server still returns after local confirmation is queued
						// again for the next request and kept out of the unconfirmed list.
						if(confirmedIds.contains(bonus.GetID())) {
                            pendingConfirmIds.add(bonus.GetID());
                        } else {
							if(!pendingConfirmIds.contains(bonus.GetID())) {
								unconfirmedBonuses.add(bonus);
							}
						}
					}
					if(bonusListener != null) {
						bonusListener.OnBonusesLoaded();
					}
				} catch(Exception err) {
					GSLogger.d("Failed to load/create bonuses: " + err.getMessage());
					if(bonusListener != null) {
						bonusListener.OnBonusesFailed();
					}
				}
			}
		});
	}

	public void SetOnSaveListener(BonusSaveListener listener) {
		saveListener = listener;
	}

	/**
	 * Passes no listener, so the reload reports neither success nor failure.
	 */
	protected void reloadBonuses() {
		LoadBonuses(null);
	}
}
