/*
 * Plain LinearLayout holding one description text view set from outside; the constructor only
 * passes the context on.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One language entry of the language choice: its description text.
 */
public class BaseLanguageView extends LinearLayout {
    TextView languageDescriptionTextView;

    public BaseLanguageView(Context context) {
        super(context);
    }
}
