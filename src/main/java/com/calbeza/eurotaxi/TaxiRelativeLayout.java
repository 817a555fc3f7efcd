/*
 * Propagates setEnabled from this layout to every descendant view, so enabling or disabling the
 * panel switches all its controls at once.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A panel of the trip screen and of the order popup, usable in layouts. Enabling or disabling the
 * panel does the same to every view inside it, so a disabled panel (for example the booking
 * buttons while a booking request runs) takes no taps.
 */
public class TaxiRelativeLayout extends RelativeLayout {
    public TaxiRelativeLayout(Context context) {
        super(context);
    }

    public TaxiRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Children are switched after the panel itself, and views added later keep their own state
        // until the next call.
        setChildrenEnabled(this, enabled);
    }

    private static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Each direct child is set, nested TaxiRelativeLayouts included, whose own setEnabled
            // then takes over their subtree.
            child.setEnabled(enabled);
            // A nested TaxiRelativeLayout has already passed the state on to its own children.
            if (child instanceof ViewGroup && !(child instanceof TaxiRelativeLayout)) {
                setChildrenEnabled((ViewGroup) child, enabled);
            }
        }
    }
}
