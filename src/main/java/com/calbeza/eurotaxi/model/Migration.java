/*
 * Runs a one-shot check against a private preferences file holding the stored data version.
 */
package com.calbeza.eurotaxi.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Brings the data a previous version stored up to the current one. Version 1 is the first with
 * stored data, so there is nothing to convert yet: the version is only recorded.
 */
public class Migration {
    static final String PREFERENCES = "migration";
    static final String VERSION_KEY = "dataVersion";
    static final int CURRENT_VERSION = 1;

    public static void run(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A missing key reads as 0, so a fresh install also records version 1; apply saves the
        // change asynchronously.
        if (preferences.getInt(VERSION_KEY, 0) < CURRENT_VERSION) {
            preferences.edit().putInt(VERSION_KEY, CURRENT_VERSION).apply();
        }
    }
}
