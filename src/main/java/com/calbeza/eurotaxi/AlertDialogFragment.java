/*
 * Builds a single-button dialog on top of BaseDialogFragment and wires its views through an
 * OnViewChangedNotifier. Callers create it with newBuilder(), whose with... methods put strings
 * into the arguments Bundle. onCreate registers the fragment with its own notifier and copies
 * those arguments into mainText and buttonText. onCreateView keeps the root view, then
 * onViewCreated fires the notifier, so onViewChanged looks up the button and text view and calls
 * updateViews. onDestroyView clears the view references, so lookups return null until the next
 * onCreateView.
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

public final class AlertDialogFragment
		extends BaseDialogFragment
		implements HasViews, OnViewChangedListener
{
	private View contentView;

	private final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// binder is the current notifier only while bindFragment runs, so the registration there
		// goes to this fragment's own notifier. The previous notifier is put back afterwards.
		OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(binder);
		// Arguments are read before super.onCreate, so mainText and buttonText are already set
		// when the base class's onCreate runs.
		this.bindFragment(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousScope);
	}

	@Override
	public <T extends View> T internalFindViewById(int id)
	{
		return (contentView == null) ? null : contentView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The base class may supply a view; the single-button layout is inflated only when it
		// returns null.
		this.contentView = super.onCreateView(inflater, container, savedInstanceState);
		if (this.contentView == null) {
			this.contentView = inflater.inflate(R.layout.single_button_dialog_layout, container, false);
		}
		return contentView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		contentView = null;
		alertDialogButton = null;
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

	public static AlertDialogFragment.AlertDialogBuilder newBuilder()
	{
		return new AlertDialogBuilder();
	}

	@Override
	public void onViewChanged(HasViews viewFinder)
	{
		this.alertDialogButton = (Button)(viewFinder.internalFindViewById(R.id.alertDialogButton));
		this.mainTextView = (TextView)(viewFinder.internalFindViewById(R.id.mainTextView));
		this.updateViews();
	}

	private void readArguments()
	{
		Bundle extras = this.getArguments();
		if (extras != null) {
			if (extras.containsKey("mainText")) {
				this.mainText = extras.getString("mainText");
			}
			if (extras.containsKey("buttonText")) {
				this.buttonText = extras.getString("buttonText");
			}
		}
	}

	public static class AlertDialogBuilder
			extends FragmentBuilder<AlertDialogFragment.AlertDialogBuilder, BaseDialogFragment>
	{
		public BaseDialogFragment build()
		{
			AlertDialogFragment f = new AlertDialogFragment();
			f.setArguments(this.args);
			return f;
		}

		public AlertDialogFragment.AlertDialogBuilder withMainText(String value)
		{
			this.args.putString("mainText", value);
			return this;
		}

		public AlertDialogFragment.AlertDialogBuilder withButtonText(String value)
		{
			this.args.putString("buttonText", value);
			return this;
		}
	}
}
