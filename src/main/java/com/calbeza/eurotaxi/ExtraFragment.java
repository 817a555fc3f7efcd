/*
 * Adds view bookkeeping around TweetListFragment's lifecycle: onCreateView keeps the root view,
 * internalFindViewById searches it, and onDestroyView drops it. onCreate installs this fragment's
 * own notifier while the superclass runs and restores the previous one afterwards, and
 * onViewCreated fires that notifier once the view exists.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * TweetListFragment with its root view kept for view lookups. It injects nothing: the timeline is
 * loaded by TweetListFragment's RefreshEvent handler.
 */
public final class ExtraFragment
    extends TweetListFragment
    implements HasViews
{
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ExtraFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored right after, so components created later are not tied
        // to this fragment.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    public <T extends View> T internalFindViewById(int id) {
        // Gives null while no view exists, before onCreateView or after onDestroyView, rather than
        // failing.
        return (T) (contentView_ == null ? null : contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }
}
