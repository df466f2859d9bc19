/*
 * Told when a queued item finishes downloading, or when it fails with an error text.
 */
package com.jalnolix.gsservices.utils;

public interface GSDownloadQueueListener {
    void ItemDownloaded();

    void ItemFailed(String error);
}
