/*
 * Enumerates the load states an in-house ad can be in.
 */
package com.jalnolix.gsads.mediators.gs;

public enum AdState {
    INITED,
    READY,
    FAILED,
    LOADING
}
