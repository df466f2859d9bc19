/*
 * Orientation choices for ads: all, portrait, landscape, or rotate.
 */
package com.jalnolix.gsservices.utils;

public enum AdsOrientation {
    All, Portrait, Landscape, Rotate
}
