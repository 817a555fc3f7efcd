/*
 * Shows either an order list or a map in a child container and switches between them when the
 * floating button is pressed. The current mode is read back from the mode store through
 * ViewMode.parse each time. Each switch replaces the child fragment and applies the state chain
 * entry named after the new mode. Menu, refresh and order-selection events go to whichever child
 * is showing, so they reach nothing until setupView has run.
 */
package com.calbeza.eurotaxi;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calbeza.eurotaxi.model.Order;
import com.calbeza.eurotaxi.order.OrderFragment;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;

public class MainFragment extends Fragment implements View.OnClickListener, OnDataChangedListener {

    public static final String TAG = MainFragment.class.getCanonicalName();
    AppState appComponent;
    FloatingActionButton fabButton;
    Fragment currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.on_air_fragment, container, false);
    }

    /**
     * Needs fabButton and appComponent assigned first; the null argument makes switchMode rebuild
     * the stored mode instead of changing it.
     */
    public void setupView() {
        fabButton.setOnClickListener(this);
        switchMode(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onClick(View v) {
        if (v == fabButton) {
            toggleMode();
        }
    }

    private enum ViewMode {
        MAP,
        ORDER_LIST;
        static ViewMode defaultMode = ORDER_LIST;

        /**
         * Any string that names no constant falls back to ORDER_LIST.
         */
        static ViewMode parse(String aString) {
            try {
                return valueOf(aString);
            } catch (IllegalArgumentException e) {
                return defaultMode;
            }
        }

        public ViewMode toggle() {
            return (this == ORDER_LIST) ? MAP : ORDER_LIST;
        }
    }


    private ViewMode loadMode() {
        return ViewMode.parse(appComponent.getModeStore().get());
    }

    private void toggleMode() {
        switchMode(loadMode().toggle());
    }

    /**
     * A mode equal to the stored one is a no-op. With null, equals is false and newMode becomes
     * the stored mode, so its fragment is built.
     */
    private void switchMode(ViewMode newMode) {
        ViewMode oldMode = ViewMode.parse(appComponent.getModeStore().get());
        if (oldMode.equals(newMode)) {
            return;
        }
        newMode = newMode == null ? oldMode : newMode;
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        currentFragment = newMode.equals(ViewMode.ORDER_LIST) ? new OrderFragment() : new LifecycleMapFragment();
        transaction.replace(R.id.fragment_container, currentFragment);
        transaction.commit();
        appComponent.getComponent().getStateChain().getState(newMode.toString()).apply();
    }

    @Override
    public boolean shouldInterceptTouch(MotionEvent ev) {
        // In map mode only touches in the rightmost 15% of the width return true: on a 1080-pixel
        // display freeSpace is 918, so x = 950 gives true and x = 500 gives false. In list mode
        // every touch returns true.
        if (loadMode() == ViewMode.MAP) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int freeSpace = metrics.widthPixels * 85 / 100;
            return ev.getX() > freeSpace;
        } else {
            return true;
        }
    }

    /**
     * Dispatches on the child's concrete type; before the first switch neither branch runs.
     */
    public void onMenuClick() {
        if (currentFragment instanceof OrderFragment) {
            ((OrderFragment) currentFragment).showProgress();
        } else if (currentFragment instanceof LifecycleMapFragment) {
            ((LifecycleMapFragment) currentFragment).onHidden();
        }
    }

    public void onRefresh() {
        if (currentFragment instanceof OrderFragment) {
            ((OrderFragment) currentFragment).hideProgress();
        } else if (currentFragment instanceof LifecycleMapFragment) {
            ((LifecycleMapFragment) currentFragment).onShown();
        }
    }

    @Override
    public void onDataChanged() {

    }

    public void onOrderSelected(Order theOrder) {
        // Null orders and SOS orders are ignored.
        if (theOrder != null && !theOrder.isSos) {
            Logger.log(TAG, "Order was selected. Order route = " + theOrder.route);
            onMenuClick();
            // The activity is started from App.getContext() rather than from this fragment's
            // activity, so the new-task flag is set, which Android requires when launching from
            // outside an activity.
            TimeChooserActivity_.intent(App.getContext()).orderId(theOrder.orderId).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        }
    }
}
