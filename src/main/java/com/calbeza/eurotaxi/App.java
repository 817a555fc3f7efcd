/*
 * Application subclass that sets up process-wide services at start and tracks whether the app is
 * visible. onCreate registers the instance as a process lifecycle observer and runs the data
 * migration. It then initializes Mapbox, AppHolder, Firebase and the Crashlytics kit, installs
 * LeakCanary, stores the application context in a static field and finally configures Twitter. The
 * static isForeground flag is flipped by ON_START and ON_STOP callbacks. getContext and
 * getInstance hand the stored context to other code and return null until onCreate has reached
 * that assignment.
 */
package com.calbeza.eurotaxi;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;

import com.calbeza.eurotaxi.events.RefreshEvent;
import com.calbeza.eurotaxi.model.Migration;
import com.calbeza.eurotaxi.utils.AppHolder;
import com.calbeza.eurotaxi.utils.Logger;
import com.calbeza.taxiLimon.R;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.firebase.FirebaseApp;
import com.mapbox.mapboxsdk.Mapbox;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import org.greenrobot.eventbus.EventBus;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class App extends MultiDexApplication implements LifecycleObserver {
    private static Context appContext;
    /**
     * The tag is built from Application's canonical name rather than this class's, so log tags
     * read as android.app.Application.lifecycle.
     */
    private static final String TAG = Application.class.getCanonicalName();

    /**
     * Starts true, so code that reads it before the first lifecycle callback sees the app as in
     * the foreground.
     */
    public static boolean isForeground = true;
    public static Context getContext() {
        return appContext;
    }
    /**
     * The cast relies on appContext coming from getApplicationContext, which returns this
     * process's Application object.
     */
    public static App getInstance() {return (App)appContext;}


    PreferenceStore appComponent;
    private Locale locale = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.log(TAG + ".lifecycle", "onConfigurationChanged");
        // With a locale set, the incoming configuration is copied, its locale is replaced, and the
        // copy is pushed into the base context's resources, so a system configuration change does
        // not switch the app away from that locale.
        if (locale != null) {
            Locale.setDefault(locale);
            Configuration config = new Configuration(newConfig);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // attach lifecycle listener
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Migration.run(getApplicationContext());

        if ("release".equals("debug")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .build());
        }

        Mapbox.getInstance(getApplicationContext(), getString(R.string.mapbox_token));
        AppHolder.init(getApplicationContext());
        FirebaseApp.initializeApp(this);

        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Crashlytics crashlyticsKit = new Crashlytics.Builder()
                .core(core)
                .build();

        Fabric.with(new Fabric.Builder(this)
                .kits(crashlyticsKit)
                .debuggable(true)
                .build());

        Logger.log(TAG + ".lifecycle", "onCreate");
        com.squareup.leakcanary.LeakCanary.install(this);
        // This must precede initTwitter, which builds its TwitterConfig from getContext(). Any
        // earlier step that calls App.getContext still gets null.
        appContext = getApplicationContext();
        // Twitter is set up from the settings active now, so the first main screen has the news tab.
        initTwitter();
    }

    /**
     * Driven by the process lifecycle observer registered in onCreate, not by any single activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        isForeground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        isForeground = true;
    }

    public void initTwitter() {

        // Because of this guard, a second call returns before re-initializing Twitter or posting
        // another sticky RefreshEvent.
        if (isTwitterReady()) {
            //go away, Twitter is initialized already
            return;
        }

        RemoteConfig appSettings = AppSettings.getInstance(this);

        String twitterApiKey = appSettings.getTwitterApiKey();
        String twitterApiKeySecret = appSettings.getTwitterApiKeySecret();

        Twitter.initialize(new TwitterConfig.Builder(getContext())
                .twitterAuthConfig(new TwitterAuthConfig(twitterApiKey,twitterApiKeySecret))
                .build());
        // The fully qualified name separates the app's own TwitterConfig holder from the SDK's
        // TwitterConfig imported above.
        com.calbeza.eurotaxi.TwitterConfig.instance = Twitter.getInstance();

        // Sticky: the news tab is made after this (when the main screen sees TwitterConfig set),
        // and its fragment gets the event when it registers.
        EventBus.getDefault().postSticky(new RefreshEvent());
    }

    /**
     * Twitter.getInstance throws IllegalStateException until Twitter.initialize has run, and that
     * exception is the readiness signal; any other exception propagates to the caller.
     */
    public static boolean isTwitterReady() {
        try {
            Twitter.getInstance();
        } catch (IllegalStateException exception) {
            return false;
        }

        return true;
    }
}
