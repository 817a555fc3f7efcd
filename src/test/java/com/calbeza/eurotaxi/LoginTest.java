package com.calbeza.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calbeza.eurotaxi.connector.BookingServiceFactory;
import com.calbeza.taxiLimon.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import dispatchstub.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Application app;
    private DispatchServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpLogin(app);
        server = new DispatchServer().start(0);
        server.pointAppHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Permissions granted, and the app's singletons made anew on this test's app. */
    static void setUpLogin(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowSettings.setCanDrawOverlays(true);
        for (Class<?> type : new Class<?>[] {BookingServiceFactory.class, SharedRestErrorHandler.class,
                ContextHelper.class, LocationTracker.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds (background work runs on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void driverLogsInAndTheLoginScreenCloses() throws Exception {
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        login.callSignInput.setText("101");
        login.passwordInput.setText("alpha");
        login.loginButton.performClick();
        assertFalse(login.loginButton.isEnabled());

        waitFor(login::isFinishing);
        AppState state = new AppState(app);
        assertTrue(state.loggedIn().get());
        assertEquals("101", state.callSign().get());
        assertEquals("101", server.dispatch.driverOf(state.authToken().get()));
        waitFor(() -> server.dispatch.driver("101").fcmToken != null);
    }

    @Test
    public void sackedDriverSeesTheMessageOnTheLoginScreen() {
        Intent intent = new Intent(app, LoginActivity_.class).setAction("SACK_DRIVER");
        Robolectric.buildActivity(LoginActivity_.class, intent).setup();

        OverlayPopup popup = LocationTracker.getInstance(app).preferenceWriter;
        ShadowWindowManagerImpl windows = Shadow.extract(popup.windowManager);
        assertTrue(windows.getViews().contains(popup.popupLayout));
        TextView message = popup.popupLayout.findViewById(R.id.messageTextView);
        assertEquals(app.getString(R.string.inform_driver_about_sacking), message.getText().toString());
    }
}
