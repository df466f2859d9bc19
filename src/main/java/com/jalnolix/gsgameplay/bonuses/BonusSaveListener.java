/*
 * Callback a bonus manager uses to ask its owner to persist bonus data.
 */
package com.jalnolix.gsgameplay.bonuses;

public interface BonusSaveListener {
    void onSaveRequested();
}
