/*
 * Deduplicates bonus deliveries by their bonus string. handleIncomingBonus skips strings already
 * processed, remembers new ones as incoming and either launches them as a view intent inside the
 * app or hands them to a listener. onBonusGiven and onBonusWontGive settle only strings marked
 * incoming, adding them to the processed list, reporting the outcome and persisting that list to
 * an encoded file that the constructor reads back.
 */
package com.jalnolix.gsgameplay.schema;

import android.content.Intent;
import android.net.Uri;

import com.jalnolix.gsgameplay.GSGameplay;
import com.jalnolix.gsservices.stats.AdsEvent;
import com.jalnolix.gsservices.utils.GSLogger;

import java.util.LinkedList;
import java.util.List;

public class BonusTracker {
    GSGameplay gameplay;
    IncomingBonusListener listener;
    List<String> processedBonuses;
    List<String> incomingBonuses;

    /**
     * Reads the processed list from storage at construction, so bonuses settled in earlier runs
     * are ignored.
     */
    public BonusTracker(GSGameplay gameplay_) {
        gameplay = gameplay_;
        processedBonuses = new LinkedList<>();
        listener = null;
        incomingBonuses = new LinkedList<>();
        loadBonuses();
    }

    public void handleIncomingBonus(String placement, String bonus) {
        GSLogger.d("Incoming bonus: " + placement + " / " + bonus);
        if(placement.isEmpty() || bonus.isEmpty()) {
            return;
        }
        for(String str : processedBonuses) {
            if(str.equals(bonus)) {
                GSLogger.d("Already exists/given");
                return;
            }
        }

        // mark bonus as incoming to report result later on
        if(!incomingBonuses.contains(bonus)) {
            incomingBonuses.add(bonus);
        }

        // With send_schema at its default of 1, the bonus string is opened as a URI by an intent
        // limited to this app's package, which needs the activity set by GSGameplay.Init.
        if(gameplay.GetServices().GetSettings().GetSettingInt("send_schema", 1) == 1) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(bonus));
            intent.setPackage(gameplay.GetActivity().getPackageName());
            gameplay.GetActivity().startActivity(intent);
        } else {
            if(listener != null) {
                listener.onIncomingBonus(placement, bonus);
            }
        }
        gameplay.GetServices().GetStats().SendEventLegacy(new AdsEvent("bonus.granted").With("bonus", bonus).With("type", placement));
    }

    /**
     * Stores a comma-terminated list, e.g. a and b as "a,b,"; loadBonuses drops the empty piece
     * after the last comma.
     */
    public void saveBonuses() {
        String str = "";
        for(String bon : processedBonuses) {
            str += bon + ",";
        }
        gameplay.GetServices().SaveEncodedFile("gi_schem.txt", str);
        GSLogger.d("Saved schema bonuses: " + str);
    }

    public void loadBonuses() {
        String bonuses = gameplay.GetServices().LoadEncodedFile("gi_schem.txt");
        GSLogger.d("Loaded schema bonuses: " + bonuses);
        String[] bons = bonuses.split(",");
        processedBonuses = new LinkedList<>();
        for(String bonus : bons) {
            if(!bonus.isEmpty()) {
                processedBonuses.add(bonus);
            }
        }
    }

    // schema mode with schema bonus @param "bonus"
    public void onBonusGiven(final String bonus) {
        // check if this is our bonus
        boolean ourBonus = false;
        for(String ourBon : incomingBonuses) {
            if(ourBon.equals(bonus)) {
                ourBonus = true;
                break;
            }
        }
        // Only given bonuses that passed through handleIncomingBonus are settled and saved; others
        // are just logged.
        if(ourBonus) {
            GSLogger.d("OnBonusGiven " + bonus);
            processedBonuses.add(bonus);
            gameplay.GetServices().GetStats().SendEventLegacy(new AdsEvent("bonus.success").With("bonus", bonus));
            saveBonuses();
        } else {
            GSLogger.d("Given non-our bonus");
        }
    }

    // schema mode with schema bonus @param "bonus"
    public void onBonusWontGive(final String bonus) {
        // check if this is our bonus
        boolean ourBonus = false;
        for(String ourBon : incomingBonuses) {
            if(ourBon.equals(bonus)) {
                ourBonus = true;
                break;
            }
        }
        // A refused bonus is also marked processed so it is not delivered again, and the list is
        // saved even for a bonus that was never incoming.
        if(ourBonus) {
            GSLogger.d("OnBonusWontGive " + bonus);
            processedBonuses.add(bonus);
            gameplay.GetServices().GetStats().SendEventLegacy(new AdsEvent("bonus.failed").With("bonus", bonus));
        } else {
            GSLogger.d("Given non-our bonus");
        }
        saveBonuses();
    }
}
