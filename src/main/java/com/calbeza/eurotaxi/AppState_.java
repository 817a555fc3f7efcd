/*
 * Adds nothing to AppState: it opens the same preferences file.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

/**
 * Another name for AppState (the generated helper's name).
 */
public class AppState_ extends AppState {
    public AppState_(Context context) {
        super(context);
    }
}
