/*
 * Settings tab: shows the owner name and account balance, holds the status, notification and
 * navigator switches, calls the dispatcher, opens statistics and logs out. Views, strings and
 * collaborators are package fields assigned from outside, and setupViews must run after they are
 * set; it starts the loading state that onBalanceLoaded ends. onResume, updateNavigationUi,
 * openNavigator and setNavigationEnabled keep the navigator switch, its flag in appState and the
 * two route buttons in step. The API calls in loadBalance and requestLogout run on the calling
 * thread and pass straight to their result handlers.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.connector.messages.BalanceResponse;
import com.calbeza.eurotaxi.connector.messages.DummyResponse;
import com.calbeza.eurotaxi.utils.FontLoader;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.eurotaxi.utils.TaxiButton;

import java.util.List;

public class SettingsFragment extends Fragment implements OnDataChangedListener {
    static final String TAG = SettingsFragment.class.getCanonicalName();
    /**
     * None of the view or string fields is assigned in this class. Each must be set before
     * setupViews or onResume touches it.
     */
    TextView balanceView;


    ServerConnector apiConnector;

    AuthManager permissionChecker;

    ProgressBar progressBar;
    TaxiButton finishWorkButton;
    TextView labelView;
    TextView titleView;
    Switch statusSwitch;
    Switch notificationsSwitch;
    TextView subtitleView;
    TextView ownerNameView;
    TaxiButton callButton;
    Switch navigatorSwitch;
    Button manualRouteButton;
    Button navigateButton;

    String ownerPrefix;
    String balanceErrorText;
    String balanceErrorToast;
    String naviMessage;
    String positiveLabel;
    String negativeLabel;
    String marketFailedMessage;
    AppState appState;

    /**
     * Working copy of the stored navigator flag, read in onResume and changed by the switch
     * listener.
     */
    private boolean navigationEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG + ".lifecycle", "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.log(TAG + ".lifecycle", "onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log(TAG + ".lifecycle", "onResume");

        navigationEnabled = this.appState.navigatorEnabled().get();
        // Attached before updateNavigationUi, so its setChecked fires this listener when the
        // switch state differs from the stored flag. The listener then stores the new value and
        // refreshes the buttons.
        navigatorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                navigationEnabled = isChecked;
                setNavigationEnabled(navigationEnabled);
                updateNavigationUi();
            }
        });

        updateNavigationUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(TAG + ".lifecycle", "onPause");
    }

    @Override
    public boolean shouldInterceptTouch(MotionEvent motionEvent) {
        // Claims every motion event.
        return true;
    }

    void applyFonts() {
        Typeface regularFontTypeface = FontLoader.load("fonts/Scada-Regular.ttf", getActivity());
        Typeface boldFontTypeface = FontLoader.load("fonts/Scada-Bold.ttf", getActivity());

        balanceView.setTypeface(boldFontTypeface);
        ownerNameView.setTypeface(boldFontTypeface);
        titleView.setTypeface(boldFontTypeface);

        statusSwitch.setTypeface(regularFontTypeface);
        labelView.setTypeface(regularFontTypeface);
        subtitleView.setTypeface(regularFontTypeface);
    }

    public void callDispatcher() {
        // Without CALL_PHONE this only requests the permission. The call is not placed until this
        // method runs again.
        if (permissionChecker.hasPermission(Manifest.permission.CALL_PHONE)) {
            Logger.log(TAG, "Calling dispatcher");
            Intent phoneIntent = new Intent(Intent.ACTION_CALL);
            phoneIntent.setData(Uri.parse("tel:+10000000000"));
            startActivity(phoneIntent);
        } else {
            permissionChecker.requestPermission(Manifest.permission.CALL_PHONE, getActivity());
        }

    }

    void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        finishWorkButton.setEnabled(false);
    }

    void setupViews() {
        // toggle flips whatever state the switch has rather than setting a fixed one.
        statusSwitch.toggle();
        statusSwitch.setTextOn("On");
        statusSwitch.setTextOff("Off");

        // The stored value is applied before the listener is attached, so this setChecked writes
        // nothing back.
        notificationsSwitch.setChecked(appState.notificationsEnabled().get());

        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                appState.notificationsEnabled().put(notificationsSwitch.isChecked());
            }
        });

        applyFonts();

        final String owner = appState.ownerName().get();

        ownerNameView.setText(ownerPrefix + " " + owner);

        // Disables finishWorkButton until onBalanceLoaded calls hideLoading.
        showLoading();
        loadBalance();
    }

    void setBalanceText(String balance) {
        // Does nothing while balanceView is unset.
        if (balanceView != null)
            balanceView.setText(balance);
    }

    void loadBalance() {
        // Runs the request on the calling thread. A null response counts as a failure in
        // onBalanceLoaded.
        BalanceResponse balanceResponse = apiConnector.api.getBalance();
        onBalanceLoaded(balanceResponse);
    }

    void onBalanceLoaded(BalanceResponse balanceResponse) {
        // Either a null response or a null balance field shows balanceErrorText and a long toast.
        // hideLoading runs in both cases.
        if (balanceResponse != null && balanceResponse.balance != null) {
            setBalanceText(balanceResponse.balance);
        }else {
            setBalanceText(balanceErrorText);
            Toast.makeText(App.getContext(), balanceErrorToast, Toast.LENGTH_LONG).show();
        }
        hideLoading();
    }

    void hideLoading() {
        progressBar.setVisibility(View.INVISIBLE);
        finishWorkButton.setEnabled(true);
    }

    public void finishWork() {
        // The host must be MainActivity. Background work is stopped before the logout request,
        // whatever its outcome, and the button stays disabled until onLogoutResponse.
        showLoading();
        ((MainActivity) getActivity()).stopBackgroundWork();

        requestLogout();
    }

    public void openStatistics() {
        Logger.log(TAG, "Showing statistics");
        StatisticsActivity_.intent(this).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            // Request code 1 recreates the host activity; other codes are ignored.
            case 1:
                getActivity().recreate();
                break;
        }
    }

    void requestLogout() {
        DummyResponse dummyResponse = apiConnector.api.logout();
        onLogoutResponse(dummyResponse);
    }

    void onLogoutResponse(DummyResponse dummyResponse) {
        // Credentials are cleared only on a non-null response. The loading state ends either way,
        // first: logout takes the pager to the first tab, which destroys this tab's views.
        hideLoading();
        if (dummyResponse != null) {
            // The trip fragment's counter panel and views are reset before the stored login,
            // password and auth token are removed.
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.logout();
            mainActivity.tripFragment.resetCounterPanel();
            mainActivity.tripFragment.resetCounterViews();
            appState.login().remove();
            appState.password().remove();
            appState.authToken().remove();
        }
    }

    @Override
    public void onDataChanged() {

    }


    void updateNavigationUi() {
        // With the flag off, openNavigator runs first and shows its dialog only when no activity
        // handles the route intent.
        if (!navigationEnabled)
            openNavigator();

        navigatorSwitch.setChecked(navigationEnabled);
        // The two route buttons are exclusive: navigate is usable with the flag off and manual
        // route with it on, and the unusable one is drawn at 0.25 alpha.
        navigateButton.setEnabled(!navigationEnabled);
        navigateButton.setAlpha(!navigationEnabled ? 1.0f : 0.25f);
        manualRouteButton.setEnabled(navigationEnabled);
        manualRouteButton.setAlpha(navigationEnabled ? 1.0f : 0.25f);
    }

    void openNavigator() {
        Intent checkIntent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        checkIntent.setPackage("ru.yandex.yandexnavi");
        // Asks the package manager, through the application context, for activities in that
        // package that handle the action. A null or empty result means none is installed.
        List<ResolveInfo> list = App.getContext().getPackageManager().queryIntentActivities(checkIntent, 0);
        if (list == null || list.size() == 0) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            // Unchecking fires the switch listener, which stores false, before the
                            // store page is opened. If no activity can open it, the switch is
                            // checked again.
                            navigatorSwitch.setChecked(false);
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                    .setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
                            try {
                                startActivity(goToMarket);
                            } catch (Exception e) {
                                Toast.makeText(App.getContext(), marketFailedMessage, Toast.LENGTH_LONG).show();
                                navigatorSwitch.setChecked(true);
                            }
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            navigatorSwitch.setChecked(true);
                            break;
                    }
                    // Stores the field's current value after either branch. Any switch change
                    // above has already updated the field through the listener.
                    setNavigationEnabled(navigationEnabled);
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(naviMessage)
                    .setPositiveButton(positiveLabel, listener)
                    .setNegativeButton(negativeLabel, listener)
                    .show();
        }
    }

    void setNavigationEnabled(boolean isNavigatorEnabled) {
        this.appState.edit()
                .navigatorEnabled()
                .put(isNavigatorEnabled)
                .apply();
    }
}
