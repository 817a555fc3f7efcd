/*
 * Draws a stroked ring arc in the pink colour resource. onDraw renders the current bounds, sweep
 * angle and paint, and setDimensions keeps the bounds and stroke width in step.
 */
package com.calbeza.eurotaxi.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calbeza.taxiLimon.R;

public class Circle extends View {

	/**
	 * Android measures angles clockwise from three o'clock, so 270 starts at the top and a
	 * negative sweep runs counterclockwise; -360 is the full ring.
	 */
	private float startAngle = 270;
	private float sweepAngle = -360;

	private int diameter = 60;
	private int strokeWidth = 18;
	
	private final Paint paint = new Paint();
	private final RectF arcBounds;
	
	
	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(getResources().getColor(R.color.pink));
		
		// With the defaults, the bounds run from 18 to 78 on both axes.
		arcBounds = new RectF(strokeWidth, strokeWidth, diameter + strokeWidth, diameter + strokeWidth);
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Passing false draws no lines to the centre, so only the ring is stroked.
		canvas.drawArc(arcBounds, startAngle, sweepAngle, false, paint);
	}

	
	public void setSweepAngle(float sweepAngle) {
		this.sweepAngle = sweepAngle;
	}
	
	public float getSweepAngle() {
		return sweepAngle;
	}
	
	
	// The given size includes the stroke on both sides; the arc is inset by the stroke width.
	public void setDimensions(int diameter, int strokeWidth) {
		// For example, 100 and 10 give an arc diameter of 80 and bounds from 10 to 90.
		this.diameter = diameter - strokeWidth * 2;
		this.strokeWidth = strokeWidth;
		
		paint.setStrokeWidth(strokeWidth);
		arcBounds.set(strokeWidth, strokeWidth, this.diameter + strokeWidth, this.diameter + strokeWidth);
	}
	
}
