/*
 * Stand-in for Fabric's Crashlytics, which no registry serves: a log line goes to android.util.Log
 * instead of a crash report server.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.e("Crashlytics", String.valueOf(message));
    }
}
