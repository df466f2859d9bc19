package com.jalnolix.gsads;

import com.jalnolix.gsads.rewarded.AdsDisplayer;

/**
 * Lets the game show the ad a triggered hook produced.
 */
public interface InsentiveListener {
    /**
     * Gets the prepared displayer; when to show it is up to the game.
     */
    void ShowInsentive(AdsDisplayer displayer);
}
