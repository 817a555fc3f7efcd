/*
 * Gives OverlayPopup its two button colors and its overlay-permission checker from app resources.
 * The private constructor loads them, so every popup built through create has them before show can
 * run.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.calbeza.taxiLimon.R;

public final class ColoredOverlayPopup extends OverlayPopup {
    private Context context_;

    private ColoredOverlayPopup(Context context){
        super(context);
        context_ = context;
        loadResources();
    }

    /**
     * The colors go into static fields of OverlayPopup, so every popup uses the values loaded
     * last.
     */
    private void loadResources(){
        timerButtonColor = ContextCompat.getColor(context_, R.color.light_blue);
        noTimerButtonColor =  ContextCompat.getColor(context_, R.color.orange);
        permissionChecker = ContextHelper.getInstance(context_);
    }

    public static ColoredOverlayPopup create(Context context) {
        return new ColoredOverlayPopup(context);
    }
}
