/*
 * Stand-in for Google Analytics' HitBuilders (not served): builds the hit's fields as a map.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {
        /**
         * Starts empty; the real builder presets the hit type.
         */
        private final Map<String, String> fields = new HashMap<>();

        public ScreenViewBuilder set(String name, String value) {
            fields.put(name, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }
}
