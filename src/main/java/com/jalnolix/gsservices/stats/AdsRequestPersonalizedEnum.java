/*
 * Declares only UNKNOWN, so a value of this type is that or null.
 */
package com.jalnolix.gsservices.stats;

public enum AdsRequestPersonalizedEnum {
    UNKNOWN
}
