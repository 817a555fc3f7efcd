/*
 * Adds nothing: it reads and writes the same "AppState" file.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

/**
 * Another name for AppState.
 */
public class PreferenceStore extends AppState_ {
    public PreferenceStore(Context context) {
        super(context);
    }
}
