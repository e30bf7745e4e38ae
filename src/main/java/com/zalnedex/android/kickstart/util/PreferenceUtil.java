package com.zalnedex.android.kickstart.util;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.ListAdapter;

/**
 * Helpers for the settings screen.
 */
public class PreferenceUtil {

    private PreferenceUtil() {}

    /**
     * Shows each value of the bundle as the summary of the preference whose key it is stored
     * under. Preferences with no value in the bundle keep their summary.
     */
    public static void setPreferences(ListAdapter rootAdapter, Bundle values) {
        for (int i = 0; i < rootAdapter.getCount(); i++) {
            Object item = rootAdapter.getItem(i);
            if (item instanceof Preference) {
                Preference preference = (Preference) item;
                if (values.containsKey(preference.getKey())) {
                    preference.setSummary(values.getString(preference.getKey()));
                }
            }
        }
    }
}
