/*
 * Two-button confirm dialog built on BaseConfirmDialogFragment, wired the same way as the
 * single-button dialog. newBuilder() collects the main, dismiss and confirm texts in the arguments
 * Bundle. onCreate registers the fragment with its own OnViewChangedNotifier and copies those
 * strings into fields before super.onCreate. After onCreateView keeps the root view, onViewCreated
 * fires the notifier, and onViewChanged binds both buttons and the text view, then calls
 * updateViews.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calbeza.taxiLimon.R;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfirmDialogFragment
		extends BaseConfirmDialogFragment
		implements HasViews, OnViewChangedListener
{
	private View contentView;

	private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// binder is current only for the registration, so this fragment's listener goes to its own
		// notifier and not to whichever one was active before.
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(binder);
		this.bindFragment(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousScope);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		// Returns null before onCreateView and after onDestroyView, when no root view is held.
		return (contentView == null) ? null : contentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.contentView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.contentView == null) {
			this.contentView = inflater.inflate(R.layout.taxi_dialog_fragment_layout, container, false);
		}
		return contentView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		contentView = null;
		confirmButton = null;
		dismissButton = null;
		mainTextView = null;
	}

	private void bindFragment(Bundle savedInstanceState)
	{
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		this.readArguments();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		binder.notifyViewChanged(this);
	}

	public static ConfirmDialogFragment.ConfirmDialogBuilder newBuilder()
	{
		return new ConfirmDialogBuilder();
	}

	@Override
	public void onViewChanged(HasViews viewFinder)
	{
		// These ids must exist in taxi_dialog_fragment_layout or in the view the base class
		// returns; a missing id leaves its field null.
		this.confirmButton = (Button)(viewFinder.internalFindViewById(R.id.confirmDialogButton));
		this.dismissButton = (Button)(viewFinder.internalFindViewById(R.id.dismissDialogButton));
		this.mainTextView = (TextView)(viewFinder.internalFindViewById(R.id.mainTextView));
		this.updateViews();
	}

	private void readArguments()
	{
		Bundle extras = this.getArguments();
		if (extras != null) {
			// Each key is copied only when present, so a builder call that was skipped leaves that
			// field with whatever value the base class gave it.
			if (extras.containsKey("mainText")) {
				this.mainText = extras.getString("mainText");
			}
			if (extras.containsKey("dismissButtonText")) {
				this.dismissButtonText = extras.getString("dismissButtonText");
			}
			if (extras.containsKey("confirmButtonText")) {
				this.confirmButtonText = extras.getString("confirmButtonText");
			}
		}
	}

	/**
	 * Example: newBuilder().withMainText("Leave?").withConfirmButtonText("Yes").build() puts two
	 * keys into the arguments. readArguments then sets mainText and confirmButtonText and leaves
	 * dismissButtonText untouched.
	 */
	public static class ConfirmDialogBuilder
			extends FragmentBuilder<ConfirmDialogFragment.ConfirmDialogBuilder, BaseConfirmDialogFragment>
	{
		public BaseConfirmDialogFragment build()
		{
			ConfirmDialogFragment f = new ConfirmDialogFragment();
			f.setArguments(this.args);
			return f;
		}

		public ConfirmDialogFragment.ConfirmDialogBuilder withMainText(String value)
		{
			this.args.putString("mainText", value);
			return this;
		}

		public ConfirmDialogFragment.ConfirmDialogBuilder withDismissButtonText(String value)
		{
			this.args.putString("dismissButtonText", value);
			return this;
		}

		public ConfirmDialogFragment.ConfirmDialogBuilder withConfirmButtonText(String value)
		{
			this.args.putString("confirmButtonText", value);
			return this;
		}
	}
}
