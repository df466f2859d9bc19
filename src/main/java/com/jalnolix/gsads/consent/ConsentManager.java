package com.jalnolix.gsads.consent;

/**
 * Consent manager handed out by GSAds.GetConsentManager (not available in this SDK build).
 */
public interface ConsentManager {
}
