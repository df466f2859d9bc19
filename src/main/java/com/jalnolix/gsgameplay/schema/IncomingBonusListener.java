package com.jalnolix.gsgameplay.schema;

/**
 * Gets bonuses when send_schema is not 1.
 */
public interface IncomingBonusListener {
    // when incoming bonus is received
    void onIncomingBonus(String placement, String bonus);
}
