/*
 * Statistics row built in code. The constructor registers the row with its own
 * OnViewChangedNotifier and loads red, yellow, white and green into StatisticsRowView's colour
 * fields. create() then calls onFinishInflate, which inflates statistics_entry_view once and binds
 * the date, orders, income, spending and profit views through onViewChanged. StatisticsRowView's
 * setters rely on those bound fields, so a row built without create() holds null views.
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

public final class StatisticsEntryView
		extends StatisticsRowView
		implements HasViews, OnViewChangedListener
{
	private boolean initialized = false;

	private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	public StatisticsEntryView(Context context, boolean isHeader)
	{
		super(context, isHeader);
		this.initColors();
	}

	public static StatisticsRowView create(Context context, boolean isHeader)
	{
		StatisticsEntryView view = new StatisticsEntryView(context, isHeader);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onFinishInflate()
	{
		// The flag stops a repeated onFinishInflate from inflating the layout again and adding
		// duplicate children.
		if (!this.initialized) {
			this.initialized = true;
			inflate(getContext(), R.layout.statistics_entry_view, this);
			binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void initColors()
	{
		// Swapping in binder first sends the registration to this view's own notifier, which
		// onFinishInflate later fires.
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.colorRed = ContextCompat.getColor(getContext(), R.color.red);
		this.colorYellow = ContextCompat.getColor(getContext(), R.color.yellow);
		this.colorWhite = ContextCompat.getColor(getContext(), R.color.white);
		this.colorGreen = ContextCompat.getColor(getContext(), R.color.green);
		OnViewChangedNotifier.replaceNotifier(previousScope);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		// Searches only this view's subtree.
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews viewFinder)
	{
		this.dateView = (TextView)(viewFinder.internalFindViewById(R.id.date));
		this.ordersView = (TextView)(viewFinder.internalFindViewById(R.id.orders));
		this.incomeView = (TextView)(viewFinder.internalFindViewById(R.id.income));
		this.spendingView = (TextView)(viewFinder.internalFindViewById(R.id.spending));
		this.profitView = (TextView)(viewFinder.internalFindViewById(R.id.profit));
	}
}
