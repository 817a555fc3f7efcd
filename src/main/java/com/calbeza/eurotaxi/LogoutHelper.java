/*
 * Runs one fixed teardown sequence: stop the connection checks, disconnect from the server, end
 * the background service, clear the logged-in flag, then open the login screen.
 */
package com.calbeza.eurotaxi;

import android.content.Context;
import android.content.Intent;

import com.calbeza.eurotaxi.connector.ConnectionMonitor;
import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.service.BackgroundService;
import com.calbeza.eurotaxi.service.BackgroundService_;
import com.calbeza.eurotaxi.utils.Logger;

/**
 * Logs the driver out after a server or connection event and opens the login screen with the
 * reason ("SACK_DRIVER", "CLEAR_IMEI", "CONNECTION_TIMED_OUT", "NO_PERMISSIONS") as the intent
 * action, which LoginActivity turns into the matching message.
 */
public class LogoutHelper {
    static final String TAG = LogoutHelper.class.getCanonicalName();

    private final Context context;

    public LogoutHelper(Context context) {
        this.context = context;
    }

    public void logout(String reason, ServerConnector serverConnector, ConnectionMonitor connectionMonitor, String errorMessage) {
        Logger.log(TAG, "Logout. reason = " + reason + ", message = " + errorMessage);
        // Both collaborators must be non-null; they are used without checks.
        connectionMonitor.stopChecking();
        serverConnector.disconnect();
        // The background work ends as on the driver's own logout (MainActivity.logout).
        if (BackgroundService.getInstance() != null) {
            BackgroundService.getInstance().logout();
        }
        // The service is stopped even when no running instance was found above.
        context.stopService(new Intent(context, BackgroundService_.class));
        // Only the logged-in flag is cleared; call sign, password and token stay in the
        // preferences file.
        new AppState(context).isLoggedOn().put(false);
        LoginActivity_.intent(context).action(reason).start();
    }
}
