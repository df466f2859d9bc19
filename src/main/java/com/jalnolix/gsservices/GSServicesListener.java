/*
 * Receives attribution and campaign results; only OnServiceCreated has an empty default, so
 * implementers must supply the other four methods.
 */
package com.jalnolix.gsservices;

import java.util.Map;

public interface GSServicesListener {
   void OnAppOpenAttribution(Map<String, String> conversionData);

   void OnCampaignLoaded(String campaign);

   default void OnServiceCreated(GSService service) {}

   void OnInstallConversionDataLoaded(Map<String, String> conversionData);

   void OnInstallConversionDataFailed(String error);
}
