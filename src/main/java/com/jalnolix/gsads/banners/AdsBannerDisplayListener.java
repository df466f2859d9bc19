/*
 * Reports when a shown banner starts, finishes, or fails with a reason text.
 */
package com.jalnolix.gsads.banners;

/**
 * Banner show callbacks.
 */
public interface AdsBannerDisplayListener {
    void OnBannerStarted();

    void OnBannerFinished();

    void OnBannerFailed(String reason);
}
