/*
 * Checks the office tab of a logged-on driver. It shows the balance loaded from the server, logs
 * out through finish work, calls the dispatcher once the phone permission is granted, and keeps
 * the navigator and popup switches. openOffice starts the main screen if no test step has, moves
 * to tab 3 and waits until the balance load is over. The balance test first books, starts and
 * finishes a trip through duty.connector.api, acting as the driver straight against the stub
 * server.
 */
package com.calbeza.eurotaxi;

import static com.calbeza.eurotaxi.DriverOnDuty.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.calbeza.eurotaxi.connector.messages.TripFinishingMessage;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.taxiLimon.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import dispatchstub.Dispatch;

/** The office tab: balance, finish work, the dispatcher's phone, the switches. */
@RunWith(RobolectricTestRunner.class)
public class OfficeTabTest {
    @Rule
    public final DriverOnDuty duty = new DriverOnDuty(true);
    /**
     * Set by openOffice, so every test calls that first.
     */
    private SettingsFragment office;

    /** The main screen (started if it is not yet) goes to the office tab; its balance loaded. */
    private void openOffice() throws Exception {
        (duty.main != null ? duty.main : duty.start()).goToTab(3);
        office = duty.main.officeFragment;
        // The progress bar hides when the balance load ends, whether it succeeded or failed.
        waitFor(() -> office.progressBar.getVisibility() != View.VISIBLE);
    }

    @Test
    public void officeShowsTheBalanceAndFinishWorkLogsOutToTheLoginScreen() throws Exception {
        // A trip of 200 at 10% commission: 50.00 less 20.00.
        Dispatch.Order trip = new Dispatch.Order();
        trip.cost = new BigDecimal(200);
        long id = duty.server.dispatch.createOrder(trip).orderId;
        // Book, start and finish, in the order the trip goes, so the server counts the trip in the
        // balance.
        duty.connector.api.book(id);
        duty.connector.api.startTrip(id);
        duty.connector.api.finishTrip(id, new TripFinishingMessage(4.2, 200));
        openOffice();
        // 50.00 less the 20.00 commission gives 30.00, shown with two decimals.
        assertEquals("30.00", office.balanceView.getText().toString());

        AppState state = new AppState(duty.app);
        // Read before logging out, because logging out empties it.
        String token = state.authToken().get();
        office.finishWorkButton.performClick();
        waitFor(() -> state.authToken().get().isEmpty());
        assertEquals(LoginActivity_.class.getName(), shadowOf(duty.main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(state.isLoggedOn().get());
        assertEquals("", state.callSign().get());
        assertEquals("", state.password().get());
        assertEquals(BackgroundService_.class.getName(), shadowOf(duty.app).getNextStoppedService().getComponent().getClassName());
        // The server now answers the old token with 401, so logging out ended the session on the
        // server too.
        assertEquals(401, assertThrows(Dispatch.Failure.class, () -> duty.server.dispatch.driverOf(token)).status);
    }

    @Test
    public void aBalanceThatCannotBeLoadedShowsStarsAndAToast() throws Exception {
        duty.start();
        // The server goes down after the screen is up, so only the balance request fails.
        duty.server.stop();
        openOffice();
        // When the balance cannot be loaded, stars take the place of the number.
        assertEquals(duty.app.getString(R.string.stars_text), office.balanceView.getText().toString());
        assertTrue(ShadowToast.showedToast(duty.app.getString(R.string.error_connecting_to_server)));
    }

    @Test
    public void callDispatcherAsksForThePhonePermissionThenCalls() throws Exception {
        openOffice();
        // Without CALL_PHONE the first tap only asks for it.
        office.callButton.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(duty.main).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(duty.main).getNextStartedActivity().getAction());

        shadowOf(duty.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same tap places the call.
        office.callButton.performClick();
        Intent call = shadowOf(duty.main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
    }

    @Test
    public void theNavigatorAndPopupSwitchesKeepTheDriversChoice() throws Exception {
        openOffice();
        AppState state = new AppState(duty.app);
        // No navigator app: asked whether to install it; "no" keeps the other navigation on.
        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        // No navigator app is installed, so opening the tab asks whether to install one.
        assertEquals(duty.app.getString(R.string.install_yandex_question), shadowOf(install).getMessage().toString());
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the install keeps navigation on, along with the manual route button.
        assertTrue(office.navigatorSwitch.isChecked());
        assertTrue(state.navigatorEnabled().get());
        assertTrue(office.manualRouteButton.isEnabled());

        office.navigatorSwitch.performClick();
        // Turning the switch off asks again; accepting opens the navigator's store page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=ru.yandex.yandexnavi"), shadowOf(duty.main).getNextStartedActivity().getData());
        // Navigation is now off, and the manual route button goes off with it.
        assertFalse(state.navigatorEnabled().get());
        assertFalse(office.manualRouteButton.isEnabled());

        // Popups start off, and one tap turns them on and stores the choice.
        assertFalse(office.notificationsSwitch.isChecked());
        office.notificationsSwitch.performClick();
        assertTrue(state.notificationsEnabled().get());
    }
}
