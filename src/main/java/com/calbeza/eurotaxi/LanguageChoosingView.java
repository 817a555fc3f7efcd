/*
 * Row for the language list, built in code. The constructor registers the view with its own
 * OnViewChangedNotifier. create() then calls onFinishInflate by hand, which inflates
 * single_language_choosing_layout into this view and fires the notifier, so onViewChanged binds
 * languageDescriptionTextView.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.calbeza.taxiLimon.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LanguageChoosingView
		extends BaseLanguageView
		implements HasViews, OnViewChangedListener
{
	private boolean initialized = false;

	private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	public LanguageChoosingView(Context context)
	{
		super(context);
		this.initBinding();
	}

	public static BaseLanguageView create(Context context)
	{
		LanguageChoosingView view = new LanguageChoosingView(context);
		view.onFinishInflate();
		return view;
	}

	@Override
	public void onFinishInflate()
	{
		// The flag keeps the layout from being inflated and bound a second time if onFinishInflate
		// runs again.
		if (!this.initialized) {
			this.initialized = true;
			inflate(getContext(), R.layout.single_language_choosing_layout, this);
			binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void initBinding()
	{
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousScope);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		// Searches this view's own children, which the inflate call in onFinishInflate added.
		return findViewById(id);
	}

	@Override
	public void onViewChanged(HasViews viewFinder)
	{
		this.languageDescriptionTextView = (TextView)(viewFinder.internalFindViewById(R.id.languageDescriptionTextView));
	}
}
