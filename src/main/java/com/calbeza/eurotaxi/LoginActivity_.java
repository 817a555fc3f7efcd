/*
 * Subclass of LoginActivity that wires fields, views and threading around the login screen's
 * logic. In onCreate, an OnViewChangedNotifier is scoped while injectResources fills string
 * fields, system services and singleton helpers and restores the saved update URL. After
 * super.onCreate, setting the layout makes the notifier call onViewChanged, which binds the form
 * views, hooks the login button, then calls initialize and loadCities. The overridden methods
 * route calls to a thread: some are posted to the UI thread, some run inline when already on it,
 * some run on a background executor, and others assert they are on the UI thread. The nested
 * builder creates intents that start this class.
 */
package com.calbeza.eurotaxi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.BookingConnector;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.eurotaxi.connector.messages.DriverInfoMessage;
import com.calbeza.eurotaxi.model.AuthenticationInfo;
import com.calbeza.eurotaxi.orderpopups.PopupViewFactory;
import com.calbeza.eurotaxi.utils.TaxiButton;
import com.calbeza.taxiLimon.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("Registered")
public final class LoginActivity_
    extends LoginActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects the listener registered during injectResources. Each setContentView override fires
     * it, so views are bound right after the layout is inflated.
     */
    private final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs viewInjector as the current notifier and returns the previous
        // one, so the registration inside injectResources lands on viewInjector. The previous
        // notifier is put back once super.onCreate returns.
        OnViewChangedNotifier previousScope = OnViewChangedNotifier.replaceNotifier(viewInjector);
        injectResources(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousScope);
        // Because this comes after super.onCreate, onViewChanged, initialize and loadCities run
        // only after both the injected fields and the base onCreate are in place.
        setContentView(R.layout.start_window_layout);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return findViewById(resId);
    }

    /**
     * Runs before super.onCreate, so every field assigned here is already set when LoginActivity's
     * onCreate reads it.
     */
    private void injectResources(Bundle savedInstanceState) {
        Resources resources = getResources();
        authStorage = new PreferenceStore(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        sackDriverMessage = resources.getString(R.string.inform_driver_about_sacking);
        clearImeiMessage = resources.getString(R.string.inform_driver_about_cleared_imei);
        updateMessage = resources.getString(R.string.inform_driver_about_new_app_version);
        connectionTimedOutMessage = resources.getString(R.string.inform_driver_connection_timed_out);
        updateButtonText = resources.getString(R.string.update);
        laterButtonText = resources.getString(R.string.later);
        loginFailedMessage = resources.getString(R.string.unexpected_error);
        relogMessage = resources.getString(R.string.check_permission_settings_text);
        serverErrorMessage = resources.getString(R.string.action_temporary_unavailable);
        updateMandatoryMessage = resources.getString(R.string.driver_should_update_app);
        tokenErrorMessage = resources.getString(R.string.need_overlay_permission_message);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        serverConnector = BookingServiceFactory.getInstance(this);
        listenerRegistry = SharedRestErrorHandler.getInstance(this);
        notificationHelper = LocationTracker.getInstance(this);
        pushConnector = BookingConnector.getInstance(this);
        orderRepository = OrderRepositoryFactory.getInstance(this);
        orderPopupController = PopupViewFactory.getInstance(this);
        remoteConfig = AppSettings.getInstance(this);
        photoReportStore = ReasonRepository.getInstance(this);
        authManager = ContextHelper.getInstance(this);
        // Restored here, ahead of super.onCreate, so updateUrl is already back when the base
        // onCreate runs.
        restoreSavedState(savedInstanceState);
        // requestWindowFeature must be called before any content is set; it runs here, ahead of
        // the setContentView call in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after super.setContentView means the views exist when onViewChanged looks them
        // up. The other two overloads follow the same rule.
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        viewInjector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        viewInjector.notifyViewChanged(this);
    }

    public static LoginActivityIntentBuilder intent(Context context) {
        return new LoginActivityIntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // A lookup returns null when the layout lacks the id. Only loginButton is null-checked
        // here.
        versionText = (TextView) finder.internalFindViewById(R.id.buildTime);
        loginButton = (TaxiButton) finder.internalFindViewById(R.id.startWorkButton);
        progressBar = (ProgressBar) finder.internalFindViewById(R.id.progressBar);
        callSignInput = (EditText) finder.internalFindViewById(R.id.callSignEditText);
        passwordInput = (EditText) finder.internalFindViewById(R.id.passwordEditText);
        hostInput = (EditText) finder.internalFindViewById(R.id.httpHost);
        tcpPortInput = (EditText) finder.internalFindViewById(R.id.httpPort);
        udpPortInput = (EditText) finder.internalFindViewById(R.id.udpPort);
        cityForNavigationInput = (EditText) finder.internalFindViewById(R.id.cityForNavigationEditText);
        citySpinner = (Spinner) finder.internalFindViewById(R.id.citySpinner);
        if(loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
            public void onClick(View view) {
                    startLogin();
                }
            });
        }
        // Every setContentView call reaches this point, so setting a layout again rebinds all
        // fields, replaces the click listener and runs initialize and loadCities again.
        initialize();
        loadCities();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only updateUrl survives recreation. restoreSavedState reads it back under the same
        // "updateUrl" key.
        savedInstanceState.putString("updateUrl", updateUrl);
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        // A null bundle means a fresh start, and updateUrl is left untouched.
        if(savedInstanceState == null) {
            return;
        } else {
            updateUrl = savedInstanceState.getString("updateUrl");
            return;
        }
    }

    @Override
    protected void enableLoginForm() {
        // Always posted to the main thread's queue with zero delay, even from the main thread, so
        // the base method runs on a later loop turn and not inside the caller.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                LoginActivity_.super.enableLoginForm();
            }
        }
        , 0L);
    }

    @Override
    void onAuthenticated(final DriverInfoMessage driverInfo, final AuthenticationInfo authInfo, final String host, final int hostHttpPort, final int hostUdpPort) {
        // The arguments are captured as finals so the posted Runnable can forward them to the base
        // method on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                LoginActivity_.super.onAuthenticated(driverInfo, authInfo, host, hostHttpPort, hostUdpPort);
            }
        }
        , 0L);
    }

    @Override
    protected void onLoginSuccess() {
        // Runs inline when the caller is on the main thread and posts otherwise, so main-thread
        // callers see the base method finish before this returns. The next three overrides behave
        // the same way.
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.onLoginSuccess();
        else
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                LoginActivity_.super.onLoginSuccess();
            }
        }
        , 0L);
    }

    @Override
    protected void openPhotoReportIfPending() {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.openPhotoReportIfPending();
        else
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                LoginActivity_.super.openPhotoReportIfPending();
            }
        }
        , 0L);
    }

    @Override
    protected void openPhotoReport() {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.openPhotoReport();
        else
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                LoginActivity_.super.openPhotoReport();
            }
        }
        , 0L);
    }

    @Override
    protected void closeLoginScreen() {
        if(Thread.currentThread() == Looper.getMainLooper().getThread())
            super.closeLoginScreen();
        else
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                LoginActivity_.super.closeLoginScreen();
            }
        }
        , 0L);
    }

    @Override
    protected void logout(final Runnable action) {
        // Returns at once while the base logout runs in the background. A Throwable there is
        // handed to the default uncaught exception handler rather than being lost in the executor.
        // The four tasks sharing the "clear_data" serial (logout, clearSession,
        // clearPhotoReportImages, clearImageCache) run one at a time in submission order.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "clear_data") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.logout(action);
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    protected void clearSession(final Runnable action) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "clear_data") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.clearSession(action);
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    protected void clearPhotoReportImages() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "clear_data") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.clearPhotoReportImages();
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    protected void clearImageCache() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "clear_data") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.clearImageCache();
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    void sendDriverInfo(final DriverInfoMessage driverInfo, final String host, final int hostHttpPort, final int hostUdpPort) {
        // The empty serial means this task is not queued behind the clear_data tasks and may run
        // alongside them. sendFcmToken below behaves the same way.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.sendDriverInfo(driverInfo, host, hostHttpPort, hostUdpPort);
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    public void sendFcmToken(final String fcmToken) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginActivity_.super.sendFcmToken(fcmToken);
                } catch(Throwable exception) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), exception);
                }
            }
        }
        );
    }

    @Override
    void setLoginEnabled(boolean enabled) {
        // checkUiThread throws when called off the main thread. This method and the four after it
        // are therefore never moved to the UI thread; their callers must already be on it.
        BackgroundExecutor.checkUiThread();
        super.setLoginEnabled(enabled);
    }

    @Override
    void handleBack() {
        BackgroundExecutor.checkUiThread();
        super.handleBack();
    }

    @Override
    public void onBackPressed() {
        BackgroundExecutor.checkUiThread();
        super.onBackPressed();
    }

    @Override
    public void onTemporaryError(String message) {
        BackgroundExecutor.checkUiThread();
        super.onTemporaryError(message);
    }

    @Override
    void showToast(String message) {
        BackgroundExecutor.checkUiThread();
        super.showToast(message);
    }

    /**
     * Builds an Intent that targets LoginActivity_, as passed in the constructor, so starting it
     * runs the injection above rather than bare LoginActivity.
     */
    public static class LoginActivityIntentBuilder
        extends ActivityIntentBuilder<LoginActivityIntentBuilder>
    {

        private Fragment fragment;
        private android.support.v4.app.Fragment supportFragment;

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // With an Activity context, the result comes back to that activity. Any other context
            // falls back to startActivity, which ignores requestCode.
            if(supportFragment != null)
                supportFragment.startActivityForResult(intent, requestCode);
            else
            if(fragment != null)
                fragment.startActivityForResult(intent, requestCode, lastOptions);
            else
            if(context instanceof Activity)
                ActivityCompat.startActivityForResult((Activity)context, intent, requestCode, lastOptions);
            else
                context.startActivity(intent, lastOptions);
            return new PostActivityStarter(context);
        }

        public LoginActivityIntentBuilder(Context context) {
            super(context, com.calbeza.eurotaxi.LoginActivity_.class);
        }
    }
}
