/*
 * Spending row built in code. The constructor registers the row with its own OnViewChangedNotifier
 * and loads white as primaryColor and green as accentColor. create() then calls onFinishInflate,
 * which inflates basic_order_message_view once and binds the four text views through
 * onViewChanged. SpendingRowView.setEntry and setHeader use those fields, so a row built without
 * create() has null text views.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.calbeza.taxiLimon.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SpendingEntryView
		extends SpendingRowView
		implements HasViews, OnViewChangedListener
{
	private boolean initialized = false;

	private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	public SpendingEntryView(Context context, boolean isHeader)
	{
		super(context, isHeader);
		this.initColors();
	}

	public static SpendingRowView create(Context context, boolean isHeader)
	{
		SpendingEntryView view = new SpendingEntryView(context, isHeader);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onFinishInflate()
	{
		// Guards against a second inflation when onFinishInflate is invoked again by the framework
		// or a caller.
		if (!this.initialized) {
			this.initialized = true;
			inflate(getContext(), R.layout.basic_order_message_view, this);
			binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void initColors()
	{
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.primaryColor = ContextCompat.getColor(getContext(), R.color.white);
		this.accentColor = ContextCompat.getColor(getContext(), R.color.green);
		OnViewChangedNotifier.replaceNotifier(previousScope);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews viewFinder)
	{
		// A missing id in the inflated layout leaves its field null, and setEntry would then fail
		// on it.
		this.timeView = (TextView)(viewFinder.internalFindViewById(R.id.time));
		this.commentView = (TextView)(viewFinder.internalFindViewById(R.id.comment));
		this.sumView = (TextView)(viewFinder.internalFindViewById(R.id.sum));
		this.profitView = (TextView)(viewFinder.internalFindViewById(R.id.profit));
	}
}
