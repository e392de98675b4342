/*
 * Wraps one private SharedPreferences file named by NAME, always opened through the application
 * context. The typed getters default to enabled, astronomical mode and 05:00, while callers write
 * the raw keys directly.
 */
package com.ralrolia.fajralarm;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
    private Prefs() {}

    private static final String NAME = "fajr";

    public static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) { return sp(c).getBoolean("enabled", true); }
    /** false = وقت الفجر الفلكي (افتراضي)، true = ميعاد ثابت بالساعة/الدقيقة. */
    public static boolean manual(Context c) { return sp(c).getBoolean("manual", false); }
    public static int hour(Context c) { return sp(c).getInt("hour", 5); }
    public static int minute(Context c) { return sp(c).getInt("minute", 0); }
}
