package com.jalnolix.gsads.banners;

/**
 * Vertical gravity of the banner container.
 */
public enum AdsBannerEnum {
    /**
     * jni_Fyber_SetBannerGravityVertical(3) selects TOP.
     */
    TOP,
    BOTTOM
}
