/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.jalnolix.gsservices;

public interface IGSGameplayListener {
}
