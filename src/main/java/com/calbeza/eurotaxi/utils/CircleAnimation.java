/*
 * Animation that interpolates a Circle's sweep angle on each frame and asks the view to redraw.
 */
package com.calbeza.eurotaxi.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.calbeza.eurotaxi.views.Circle;

/**
 * Turns a Circle's sweep angle from its current value to newAngle over the animation's duration,
 * e.g. from the full ring (-360) to 0 for the overlay popup's countdown.
 */
public class CircleAnimation extends Animation {
    private final Circle circle;
    private final float oldAngle;
    private final float newAngle;

    public CircleAnimation(Circle circle, int newAngle) {
        this.circle = circle;
        // The start angle is read when the animation is constructed, not when it starts.
        this.oldAngle = circle.getSweepAngle();
        this.newAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Linear between the two angles. From -360 to 0, an interpolated time of 0.25 gives -360 +
        // 360 × 0.25 = -270.
        circle.setSweepAngle(oldAngle + (newAngle - oldAngle) * interpolatedTime);
        circle.invalidate();
    }
}
