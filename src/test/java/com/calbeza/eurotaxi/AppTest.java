/*
 * Starts the app under Robolectric with reset singletons and checks that the app context is
 * exposed and that the settings' default city list is read as expected.
 */
package com.calbeza.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbeza.eurotaxi.model.City;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartsAndRemoteConfigDefaultsGiveTheCities() throws Exception {
        // Statics can survive from an earlier test, so they are reset before anything reads them.
        DriverOnDuty.newSingletons();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(RuntimeEnvironment.getApplication().getApplicationContext(), App.getContext());

        // No server is started here, so the list comes from the settings' built-in defaults.
        ArrayList<City> cities = AppSettings.getInstance(App.getContext()).getCities();

        assertEquals(2, cities.size());
        assertEquals("vinnytsia", cities.get(0).getId());
        assertEquals("Vinnytsia", cities.get(0).getLocalizedName());
        // Besides the names, the first city's id and port are checked.
        assertEquals(41337, cities.get(0).getUdpPort());
        assertEquals("Kyiv", cities.get(1).getLocalizedName());
    }
}
