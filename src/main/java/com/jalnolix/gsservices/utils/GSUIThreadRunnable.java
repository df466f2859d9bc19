/*
 * Runs a Runnable on the UI thread. It goes through the current GSServices activity when there is
 * one; otherwise it uses the main looper, running at once if already on it or posting if not.
 */
package com.jalnolix.gsservices.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jalnolix.gsservices.GSServices;

public class GSUIThreadRunnable {

    public GSUIThreadRunnable(Runnable r) {
        boolean done = false;
        GSServices s = GSServices.GetInstance();
        if (s != null) {
            Activity a = s.GetActivity();
            if (a != null) {
                done = true;
                a.runOnUiThread(r);
            }
        }

        if (!done) {
            Looper looper = Looper.getMainLooper();

            if (looper == Looper.myLooper()) {
                r.run();
            } else {
                new Handler(looper).post(r);
            }
        }
    }

    public GSUIThreadRunnable(Runnable r, long millis) {
        // The delayed form always posts to the main looper and never runs the task synchronously.
        new Handler(Looper.getMainLooper()).postDelayed(r, millis);
    }
}
