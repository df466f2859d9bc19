package com.jalnolix.gsads.interstitial;

/**
 * Texts of a loaded native ad, handed to the game.
 */
public class AdsNativeData {
    public String mAdTitle;
    public String mAdSocialContext;
    public String mAdBody;
    public String mAdCallToAction;
    /**
     * Only the icon's address is carried, not the image itself.
     */
    public String mAdIconURL;
}
