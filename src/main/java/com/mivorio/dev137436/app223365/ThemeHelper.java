package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the screens' display settings from the default preferences. "list" turns on the action
 * bar's list navigation between the dashboard's screens; settings are on unless set off.
 */
public class ThemeHelper {

    public boolean getSetting(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, true);
    }
}
