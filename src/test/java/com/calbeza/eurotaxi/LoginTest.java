/*
 * Checks a successful login against the stub dispatch server, from the form to the saved state and
 * the push token the server receives. It also checks that the login screen, opened with the
 * SACK_DRIVER action, shows the sacking message.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.logIn;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.calbeza.taxiLimon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(false);
    private final App app = duty.app;

    @Test
    public void driverLogsInAndTheLoginScreenCloses() throws Exception {
        LoginActivity_ login = logIn(Robolectric.buildActivity(LoginActivity_.class).setup().get(), "101", "alpha");
        // The button turns off as soon as the request is sent, which keeps a second tap from
        // starting another login.
        assertFalse(login.loginButton.isEnabled());

        waitFor(login::isFinishing);
        AppState state = new AppState(app);
        assertTrue(state.loggedIn().get());
        assertEquals("101", state.callSign().get());
        // The token saved in AppState is the one the server issued to driver 101.
        assertEquals("101", duty.server.dispatch.driverOf(state.authToken().get()));
        // The push token reaches the server after the screen has closed, so the test waits for it.
        waitFor(() -> duty.server.dispatch.driver("101").fcmToken != null);
    }

    @Test
    public void sackedDriverSeesTheMessageOnTheLoginScreen() {
        // This is the action MainScreenTest sees when a fired driver is sent back to the login
        // screen.
        Intent intent = new Intent(app, LoginActivity_.class).setAction("SACK_DRIVER");
        Robolectric.buildActivity(LoginActivity_.class, intent).setup();
        assertEquals(app.getString(R.string.inform_driver_about_sacking), DriverOnDuty.overlayMessage());
    }
}
