/*
 * Builds the map fragment's dependencies and view bookkeeping on top of MapFragment. onCreate
 * fills the four dependency fields before MapFragment's own onCreate runs, inside a window where
 * this fragment's notifier is the current one. onCreateView keeps the root view so
 * internalFindViewById can search it. onViewCreated tells the notifier the views exist, and
 * onDestroyView drops the root.
 */
package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.counter.CounterProvider;
import com.calbeza.eurotaxi.utils.SectorProviderFactory;
import com.calbeza.taxiLimon.R;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LifecycleMapFragment extends MapFragment implements HasViews {

    private final OnViewChangedNotifier notifier = new OnViewChangedNotifier();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned here is passed back to replaceNotifier after super.onCreate, so the
        // swap lasts only for dependency setup and MapFragment's onCreate.
        OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(notifier);
        // Must run before super.onCreate. MapFragment's onCreateView calls counter.addListener,
        // and its event handlers use orderRepository and sectorProvider, so none of these may
        // still be null by then.
        initDependencies(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousScope);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView.
        return (rootView == null) ? null : (T) rootView.findViewById(id);
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // MapFragment's onCreateView inflates map_fragment itself, so this fallback runs only if
        // it returns null.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.map_fragment, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        rootView = null;
    }

    private void initDependencies(Bundle savedInstanceState) {
        appState = new AppState(getActivity());
        orderRepository = OrderRepositoryFactory.getInstance(getActivity());
        counter = CounterProvider.getInstance(getActivity());
        sectorProvider = SectorProviderFactory.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        notifier.notifyViewChanged(this);
    }
}
