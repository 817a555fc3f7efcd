/*
 * Button subclass with the two constructors needed for code and for layout inflation.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, usable in layouts.
 */
public class TaxiButton extends Button {
    public TaxiButton(Context context) {
        super(context);
    }

    public TaxiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
