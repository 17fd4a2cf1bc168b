/*
 * Stand-in for the AppBrain SDK, which no registry serves. No remote settings are fetched here,
 * so every setting reads null and the app keeps its resource defaults.
 */
package com.appbrain;

import android.content.Context;

public class AppBrain {

    private static final Settings SETTINGS = new Settings();

    /**
     * Does nothing here; the real SDK starts its own setup on this call.
     */
    public static void init(Context context) {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }

    public static class Settings {
        /** No settings were fetched, so no key has a value. */
        public String get(String key) {
            return null;
        }
    }
}
