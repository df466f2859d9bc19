/*
 * Callback through which a Service reports its initialization result.
 */
package com.lorrario.core.gs;

public  interface ServiceListener {
    void onInitialized(GameServices.GSInitializationResult res, String message);

}
