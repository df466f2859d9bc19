/*
 * Runs the given Runnable on a new thread started during construction.
 */
package com.jalnolix.gsservices.utils;

public class GSAsync {

    public GSAsync(Runnable run) {
        Thread t = new Thread(run);
        t.start();
    }
}
