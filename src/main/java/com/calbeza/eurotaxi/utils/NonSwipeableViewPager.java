/*
 * ViewPager subclass that asks an optional delegate, for each touch event, whether the pager may
 * handle it. A refusal makes both the intercept and the touch handlers return false, so the event
 * isn't taken as a swipe.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that swipes only where its delegate allows: a touch the delegate does not let it
 * intercept stays with the page (e.g. a map being panned). Without a delegate it is a plain
 * ViewPager.
 */
public class NonSwipeableViewPager extends ViewPager {

    public interface PagerDelegate {
        boolean shouldInterceptTouch(MotionEvent event);

        void setOverlayVisible(boolean visible);
    }

    /**
     * Null until setDelegate is called, and null again if null is set.
     */
    private PagerDelegate delegate;

    public NonSwipeableViewPager(Context context) {
        super(context);
    }

    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDelegate(PagerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here lets the child view keep the touch gesture.
        if (delegate != null && !delegate.shouldInterceptTouch(event)) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This check is needed as well, because events can reach the pager directly. Returning
        // false means the pager doesn't consume the event, so it can't start a drag.
        if (delegate != null && !delegate.shouldInterceptTouch(event)) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
