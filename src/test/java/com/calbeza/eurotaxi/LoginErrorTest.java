/*
 * Drives the login screen against the stub dispatch server that the DriverOnDuty rule runs, and
 * checks what the driver is told when a login is refused or held back by a minimum app version.
 * Each test gets a fresh LoginActivity_ from setUp. Each step changes the server's state through
 * duty.server.dispatch, logs in again and reads the toast or dialog that results. Server changes
 * made by fire, setUnavailable, stop and setMinVersion stay for the rest of the test, so the order
 * of the steps matters.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.logIn;
import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calbeza.taxiLimon.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The server's refusals of a login, through the REST client and the shared error handler, as the
 * login screen shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginErrorTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(false);
    /**
     * Field initializers run in declaration order, so duty already exists when its app is read
     * here.
     */
    private final App app = duty.app;
    private LoginActivity_ login;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so loginButton is in place
        // before any login.
        login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
    }

    /** Logs in and waits for the form to come back; returns the toast shown. */
    private String refusedLogin(String callSign, String password) throws Exception {
        // Clearing first means the wait below cannot be met by a toast left over from an earlier
        // attempt in the same test.
        ShadowToast.reset();
        logIn(login, callSign, password);
        // A re-enabled button marks the end of the attempt, since logIn disables it while the
        // request runs. The toast check keeps the wait from ending before the message is shown.
        waitFor(() -> login.loginButton.isEnabled() && ShadowToast.getLatestToast() != null);
        // A refusal keeps the screen open, where a successful login finishes it.
        assertFalse(login.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusalsShowTheirMessage() throws Exception {
        assertEquals("Wrong call sign or password", refusedLogin("101", "bravo"));

        // The server's own reason for refusing call sign 102 reaches the toast word for word.
        duty.server.dispatch.fire("102", "Dismissed for rudeness");
        assertEquals("Dismissed for rudeness", refusedLogin("102", "bravo"));

        duty.server.dispatch.setUnavailable("Maintenance");
        // An unavailable server shows the app's own string, not the "Maintenance" text the server
        // was given.
        assertEquals(app.getString(R.string.action_temporary_unavailable), refusedLogin("101", "alpha"));

        duty.server.stop();
        // With the server down, the shared connection error string is shown.
        assertEquals(app.getString(R.string.error_connecting_to_server), refusedLogin("101", "alpha"));
        duty.server.start(0);
    }

    private BaseConfirmDialogFragment updateDialog() throws Exception {
        logIn(login, "101", "alpha");
        // The dialog arrives later than the click, so the test polls for the "updating" tag.
        waitFor(() -> login.getFragmentManager().findFragmentByTag("updating") != null);
        BaseConfirmDialogFragment dialog = (BaseConfirmDialogFragment) login.getFragmentManager().findFragmentByTag("updating");
        assertEquals(app.getString(R.string.inform_driver_about_new_app_version), dialog.mainTextView.getText().toString());
        return dialog;
    }

    @Test
    public void anOldAppIsAskedToUpdate() throws Exception {
        duty.server.dispatch.setMinVersion("2.0", true);
        // With the second argument true, dismissing the dialog ends the login: a toast asks the
        // driver to update, and the driver stays logged out.
        updateDialog().dismissButton.performClick();
        assertEquals(app.getString(R.string.driver_should_update_app), ShadowToast.getTextOfLatestToast());
        assertFalse(new AppState(app).loggedIn().get());
        waitFor(() -> login.getFragmentManager().findFragmentByTag("updating") == null);

        // The forced minimum is cleared before an optional one is set.
        duty.server.dispatch.setMinVersion(null, true);
        duty.server.dispatch.setMinVersion("2.0", false);
        updateDialog().dismissButton.performClick();
        // With an optional update, dismissing the dialog lets the login go on until the screen
        // finishes.
        waitFor(login::isFinishing);
        assertTrue(new AppState(app).loggedIn().get());
    }
}
