package com.calbeza.eurotaxi;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.taxiLimon.R;

/**
 * Subclass of MainFragment that keeps its root view for id lookups and binds the presentation
 * switch button.
 */
public final class OrderPresentationFragment extends MainFragment implements org.a.a.c.a_2, org.a.a.c.b_2 {
    private View view;
    private final org.a.a.c.c_2 notifier = new org.a.a.c.c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        org.a.a.c.c_2 previous = org.a.a.c.c_2.a(notifier);
        initServices(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.a.a.c.c_2.a(previous);
    }

    @Override
    public <T extends View> T a(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups outside that window
        // give null.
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
        // Drops references to the destroyed view hierarchy, since the fragment can outlive its
        // view.
        view = null;
        fabButton = null;
    }

    private void initServices(Bundle arguments) {
        // onCreate runs after attach, so getActivity() is available here.
        appComponent = new PreferenceStore(getActivity());
        org.a.a.c.c_2.a((org.a.a.c.b_2) this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs once the view is created and stored, so a(id) can find children in it.
        notifier.a((org.a.a.c.a_2) this);
    }

    @Override
    public void a(org.a.a.c.a_2 viewFinder) {
        fabButton = (FloatingActionButton) viewFinder.a(R.id.switch_presentation_button);
        setupView();
    }

    @Override
    public void onMenuClick() {
        org.a.a.b_2.a("", new Runnable() {
            public void run() {
                // The fragment may be detached by the time the Runnable runs. The guard skips the
                // call then.
                if (getActivity() != null)
                    OrderPresentationFragment.super.onMenuClick();
            }
        }, 0L);
    }

    @Override
    public void onRefresh() {
        // On the main thread the refresh runs at once. Otherwise it is handed over as a Runnable,
        // with the same attach check.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (getActivity() != null)
                super.onRefresh();
        } else {
            org.a.a.b_2.a("", new Runnable() {
                public void run() {
                    if (getActivity() != null)
                        OrderPresentationFragment.super.onRefresh();
                }
            }, 0L);
        }
    }

    @Override
    public void onOrderSelected(Order order) {
        org.a.a.a_2.a();
        super.onOrderSelected(order);
    }
}
