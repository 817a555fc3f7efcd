package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * The app's shared preferences. AppState_ and PreferenceStore are the same helper under other names.
 */
public class AppState extends SharedPreferencesHelper {
    public AppState(Context context) {
        super(context.getSharedPreferences("AppState", 0));
    }
}
