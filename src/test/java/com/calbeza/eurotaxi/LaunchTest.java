/*
 * Launches the main screen with no stored login and checks that it hands over to the login screen,
 * which should show the login fields and the two default cities in its spinner.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.SpinnerAdapter;

import com.calbeza.eurotaxi.model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void driverNotLoggedOnGetsTheLoginScreenWithTheCities() throws Exception {
        // Reset so that no login state or singletons from other tests remain.
        DriverOnDuty.newSingletons();
        // Without a stored login, the main screen starts the login activity.
        Robolectric.buildActivity(MainActivity_.class).setup();

        // Returns the intent the main screen started, recorded by Robolectric's shadow
        // application.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());

        // The login screen is built from that same intent.
        LoginActivity_ login = Robolectric.buildActivity(LoginActivity_.class, next).setup().get();
        assertNotNull(login.loginButton);
        assertNotNull(login.callSignInput);
        assertNotNull(login.passwordInput);
        SpinnerAdapter cities = login.citySpinner.getAdapter();
        // The same default cities that AppTest reads from the settings, in the same order.
        assertEquals(2, cities.getCount());
        assertEquals("Vinnytsia", ((City) cities.getItem(0)).getLocalizedName());
        assertEquals("Kyiv", ((City) cities.getItem(1)).getLocalizedName());
    }
}
