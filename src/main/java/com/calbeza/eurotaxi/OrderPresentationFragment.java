/*
 * Adds view tracking, binding and thread handling to MainFragment. onCreate makes a private
 * notifier current so initServices can register this fragment and create its PreferenceStore, then
 * restores the previous notifier. onCreateView keeps the root view, and onViewCreated fires the
 * notifier so onViewChanged can find the floating action button and call setupView. onDestroyView
 * drops both references, so view lookups return null until a new view is created.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderPresentationFragment extends MainFragment implements HasViews, OnViewChangedListener {
    private View view;
    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(notifier);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null before onCreateView has run or after onDestroyView instead of throwing, since
        // view is set only between them.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        view = null;
        // Clearing the button as well keeps no reference into the destroyed view hierarchy.
        fabButton = null;
    }

    private void initServices(Bundle arguments) {
        // A new PreferenceStore bound to the host activity is created on every onCreate, including
        // after the fragment is recreated.
        appComponent = new PreferenceStore(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs once the view is created and stored, so internalFindViewById can find children
        // in it.
        notifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        fabButton = (FloatingActionButton) viewFinder.internalFindViewById(R.id.switch_presentation_button);
        setupView();
    }

    @Override
    public void onMenuClick() {
        // Queued on the main thread; the fragment may be detached by the time it runs, so
        // getActivity is checked and the click is dropped when it returns null.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                if (getActivity() != null)
                    OrderPresentationFragment.super.onMenuClick();
            }
        }, 0L);
    }

    @Override
    public void onRefresh() {
        // On the main thread the refresh runs at once, from any other thread it is queued; in both
        // paths it is skipped while the fragment is detached.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (getActivity() != null)
                super.onRefresh();
        } else {
            UiThreadExecutor.runTask("", new Runnable() {
                public void run() {
                    if (getActivity() != null)
                        OrderPresentationFragment.super.onRefresh();
                }
            }, 0L);
        }
    }

    @Override
    public void onOrderSelected(Order order) {
        // Order selection is accepted only on the UI thread; checkUiThread rejects other callers.
        BackgroundExecutor.checkUiThread();
        super.onOrderSelected(order);
    }
}
