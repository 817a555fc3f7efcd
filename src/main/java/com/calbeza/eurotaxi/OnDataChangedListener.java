/*
 * onDataChanged carries no data, so a page reads what it shows itself; a true from
 * shouldInterceptTouch gives the touch to the pager.
 */
package com.calbeza.eurotaxi;

import android.view.MotionEvent;

/**
 * A page of the main screen's pager. MainActivity calls onDataChanged when the page's tab is
 * selected, and asks the current page through shouldInterceptTouch whether the pager may take a
 * touch (for a swipe) away from the page's own views.
 */
public interface OnDataChangedListener {
    void onDataChanged();

    boolean shouldInterceptTouch(MotionEvent event);
}
