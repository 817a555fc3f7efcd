/*
 * Wraps SettingsFragment to bind its views, attach its click handlers and move its work between
 * threads. onCreate registers this fragment with a private view notifier while strings and
 * collaborators are loaded. onViewCreated then fires that notifier, so onViewChanged looks up the
 * views through internalFindViewById, attaches listeners and calls setupViews. The parent's
 * loadBalance and requestLogout run on a background executor, onBalanceLoaded and onLogoutResponse
 * hop back to the main thread, and the view-touching methods refuse to run off the main thread.
 * onDestroyView drops every view reference.
 */
package com.calbeza.eurotaxi;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxiLimon.R;

public final class OfficeFragment extends SettingsFragment implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener {

    /**
     * Holds the listener registered during onCreate; it is fired only once the view exists, so the
     * lookups find real views.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier viewInjector = new org.androidannotations.api.view.OnViewChangedNotifier();
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById depends on it.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With viewInjector swapped in, the registerOnViewChangedListener call inside initialize
        // lands on this fragment's notifier. The previous notifier is put back afterwards, so an
        // enclosing scope keeps its own.
        org.androidannotations.api.view.OnViewChangedNotifier previousScope = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(viewInjector);
        // Runs before super.onCreate, so the strings, AppState, connector and permission helper
        // are already set when the parent's onCreate runs.
        initialize(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousScope);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before the view is created and after it is destroyed, so lookups made then return
        // null instead of throwing.
        if (rootView == null) {
            return null;
        } else {
            return (T) rootView.findViewById(id);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view is used when it supplies one; only otherwise is new_office_layout
        // inflated here.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.new_office_layout, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these stops the fragment from holding the destroyed view tree; the next
        // onViewChanged sets them again.
        rootView = null;
        this.finishWorkButton = null;
        this.titleView = null;
        this.balanceView = null;
        this.progressBar = null;
        this.ownerNameView = null;
        this.subtitleView = null;
        this.statusSwitch = null;
        this.notificationsSwitch = null;
        this.labelView = null;
        this.callButton = null;
        this.navigateButton = null;
        this.manualRouteButton = null;
        this.navigatorSwitch = null;
    }

    private void initialize(Bundle savedInstanceState) {
        Resources resources  = getActivity().getResources();
        this.appState = new AppState(getActivity());
        // Registers with whichever notifier is current, and onCreate has made that viewInjector.
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.ownerPrefix = resources.getString(R.string.auth_token);
        this.naviMessage = resources.getString(R.string.install_yandex_question);
        this.positiveLabel = resources.getString(R.string.install_yandex_yes_button);
        this.negativeLabel = resources.getString(R.string.install_yandex_no_button);
        this.marketFailedMessage = resources.getString(R.string.install_yandex_no_store);
        this.balanceErrorText = resources.getString(R.string.stars_text);
        this.balanceErrorToast = resources.getString(R.string.error_connecting_to_server);
        this.apiConnector = BookingServiceFactory.getInstance(getActivity());
        this.permissionChecker = ContextHelper.getInstance(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent has handled the new view and calls onViewChanged with this
        // fragment as the finder.
        this.viewInjector.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews finder) {
        this.finishWorkButton = (TaxiButton) finder.internalFindViewById(R.id.finishWork);
        this.titleView = (TextView) finder.internalFindViewById(R.id.balanceDescription);
        this.balanceView = (TextView) finder.internalFindViewById(R.id.balance);
        this.progressBar = (ProgressBar) finder.internalFindViewById(R.id.progressBar);
        this.ownerNameView = (TextView) finder.internalFindViewById(R.id.authToken);
        this.subtitleView = (TextView) finder.internalFindViewById(R.id.uah);
        this.statusSwitch = (Switch) finder.internalFindViewById(R.id.remindAboutOrderSwitch);
        this.notificationsSwitch = (Switch) finder.internalFindViewById(R.id.popupNotificationSwitch);
        this.labelView = (TextView) finder.internalFindViewById(R.id.orderStatisticsTextView);
        this.callButton = (TaxiButton) finder.internalFindViewById(R.id.callDispatcher);
        this.navigateButton = (Button) finder.internalFindViewById(R.id.yandex_nav_button);
        this.manualRouteButton = (Button) finder.internalFindViewById(R.id.google_nav_button);
        this.navigatorSwitch = (Switch) finder.internalFindViewById(R.id.nav_switch);
        View statisticsLayout = finder.internalFindViewById(R.id.statisticsLayout);
        // Each listener is attached only when its view exists in the inflated layout, so a layout
        // lacking one of these ids does not crash here.
        if (this.callButton != null) {
            this.callButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    OfficeFragment.this.callDispatcher();
                }
            });
        }
        if (this.finishWorkButton != null) {
            this.finishWorkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    OfficeFragment.this.finishWork();
                }
            });
        }
        if (statisticsLayout != null) {
            statisticsLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    OfficeFragment.this.openStatistics();
                }
            });
        }
        // Called last, so every field looked up above is already set.
        setupViews();
    }

    @Override
    void onBalanceLoaded(final BalanceResponse response) {
        // Posts the parent's handler to the main thread with no delay. If the fragment has been
        // detached by then (getActivity() is null), the response is dropped and the parent never
        // touches views of a screen that is gone.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (OfficeFragment.this.getActivity() != null) {
                    OfficeFragment.super.onBalanceLoaded(response);
                }
            }
        }, 0L);
    }

    @Override
    void onLogoutResponse(final DummyResponse response) {
        // Same main-thread hand-off and detached check as onBalanceLoaded, for the logout result.
        org.androidannotations.api.UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                if (OfficeFragment.this.getActivity() != null) {
                    OfficeFragment.super.onLogoutResponse(response);
                }
            }
        }, 0L);
    }

    @Override
    void loadBalance() {
        // Runs the parent's loadBalance on a background executor thread, so the call returns at
        // once and the request does not block the main thread.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    OfficeFragment.super.loadBalance();
                } catch (Throwable e) {
                    // Any Throwable goes to the default uncaught-exception handler instead of
                    // being lost inside the executor, so failures surface as on an ordinary
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void requestLogout() {
        // Same background hand-off and error forwarding as loadBalance, for the logout request.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    OfficeFragment.super.requestLogout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    void applyFonts() {
        // checkUiThread rejects calls from any thread but the main one, so background work must
        // reach these methods through onBalanceLoaded or onLogoutResponse.
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.applyFonts();
    }

    @Override
    void showLoading() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.showLoading();
    }

    @Override
    void setBalanceText(String text) {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.setBalanceText(text);
    }

    @Override
    void hideLoading() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.hideLoading();
    }

    @Override
    void updateNavigationUi() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.updateNavigationUi();
    }

    @Override
    void openNavigator() {
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.openNavigator();
    }

    @Override
    void setNavigationEnabled(boolean enabled) {
        // Like the other checked methods, this throws unless it is called on the main thread.
        org.androidannotations.api.BackgroundExecutor.checkUiThread();
        super.setNavigationEnabled(enabled);
    }
}
