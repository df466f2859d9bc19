/*
 * Told whether loading the bonuses succeeded or failed, with no further details.
 */
package com.jalnolix.gsgameplay.bonuses;

public interface GSBonusListener {
    void OnBonusesLoaded();
    void OnBonusesFailed();
}
