/*
 * Small working replacement for the vendor feature flags: a flag is the system property of the
 * same name, on when it reads "true" in any case and off when it is absent.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class FloatingFeature {
    private static final FloatingFeature instance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return instance;
    }

    public boolean getEnableStatus(String name) {
        return "true".equalsIgnoreCase(SystemProperties.get(name));
    }
}
