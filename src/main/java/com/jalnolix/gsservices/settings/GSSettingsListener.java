/*
 * Told when settings are updated, or when updating fails with an error text.
 */
package com.jalnolix.gsservices.settings;

public interface GSSettingsListener {
    void OnSettingsUpdated();

    void OnSettingsFailed(String error);
}
