/*
 * Writes messages to the Android log under one tag when debug logging is enabled. Once mServices
 * is set, it also reports each error as an error_log event through GSServices; until then, errors
 * are only printed.
 */
package com.jalnolix.gsservices.utils;

import android.util.Log;

import com.jalnolix.gsservices.GSServices;
import com.jalnolix.gsservices.settings.GSSettings;
import com.jalnolix.gsservices.stats.AdsEvent;

public class GSLogger {

    public static GSServices mServices;
    public static final String LOG_TAG = "GSAds";
    /**
     * Set while an error event is being recorded, so an error logged during recording does not
     * record again and recurse.
     */
    private static boolean recordingError = false;

    private enum LogLevel {
        Debug,
        Warning,
        Error
    }

    private static void log(LogLevel level, String message) {
        log(level, message, true);
    }

    public static void d(String msg) {
        log(LogLevel.Debug, msg);
    }

    public static void e(String msg) {
        log(LogLevel.Error, msg);
    }

    public static void w(String msg) {
        log(LogLevel.Warning, msg);
    }

    public static void e(String msg, boolean allowRecording) {
        log(LogLevel.Error, msg, allowRecording);
    }

    private static void log(LogLevel level, String message, boolean allowRecording) {
        if (GSSettings.mDebugLogging) {
            // long messages are printed in chunks of 2048 characters
            int i = 0;
            // A 5000-character message prints as chunks of 2048, 2048 and 904 characters.
            while (i < message.length()) {
                String substr = message.substring(i, Math.min(message.length(), i + 2048));
                switch (level) {
                    case Error:
                        Log.e(LOG_TAG, substr);
                        break;
                    case Warning:
                        Log.w(LOG_TAG, substr);
                        break;
                    case Debug:
                        Log.d(LOG_TAG, substr);
                        break;
                    default:
                        Log.v(LOG_TAG, substr);
                        break;
                }
                i += 2048;
            }
        }

        if (mServices != null && level == LogLevel.Error && !recordingError) {
            recordingError = true;
            try {
                // Error events are sent whether or not debug logging is on; log_posted tells
                // whether the message also went to the Android log.
                mServices.RecordInnerEvent(new AdsEvent("error_log").
                        With("error", message, true).
                        With("log_posted", GSSettings.mDebugLogging));
            } catch (Exception ex) {
                w("GSLogger: exception during sending error message: " + ex.getMessage());
            }
            recordingError = false;
        }
    }
}
