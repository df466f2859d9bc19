/*
 * Receives the loaded banner's displayer, or a text saying why loading failed.
 */
package com.jalnolix.gsads.banners;

/**
 * Banner load result.
 */
public interface AdsBannerRequestListener {
    void OnRequestCompleted(AdsBannerDisplayer displayer);

    void OnRequestFailed(String reason);
}
