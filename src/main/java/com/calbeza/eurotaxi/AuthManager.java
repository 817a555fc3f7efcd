/*
 * Checks and requests runtime permissions through the support library against a context that must
 * be set before any method runs; ContextHelper supplies the application context.
 * getMissingPermissions filters the required list through hasPermission, and
 * requestMissingPermissions asks only for that filtered list, so the answer reaches the activity's
 * onRequestPermissionsResult under one request code. The overlay permission is not a runtime
 * permission and is granted on a system settings screen instead.
 */
package com.calbeza.eurotaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions the driver app needs: the ones required to work (location, and the phone
 * state for the device id sent at login), single permissions asked for on demand, and the overlay
 * permission the order popups draw with.
 */
public class AuthManager {
    /**
     * Each permission is checked on its own, so a device granting only coarse location still
     * counts fine location as missing.
     */
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Single and batch requests share this code, so the activity's result handler cannot tell them
     * apart by code alone.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Null until a subclass sets it; ContextHelper puts the application context here.
     */
    Context context;

    /**
     * The required permissions not granted yet; empty when all are granted.
     */
    public String[] getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!hasPermission(permission)) {
                missing.add(permission);
            }
        }
        // Example: with only READ_PHONE_STATE granted, the result holds the two location
        // permissions in list order.
        return missing.toArray(new String[0]);
    }

    /**
     * Another name for getMissingPermissions.
     */
    public String[] getAccounts() {
        return getMissingPermissions();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(String permission, Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Asks the activity's user for the required permissions still missing; does nothing when all
     * are granted.
     */
    public void requestMissingPermissions(Activity activity) {
        String[] missing = getMissingPermissions();
        if (missing.length != 0) {
            ActivityCompat.requestPermissions(activity, missing, PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Whether the app may draw over other apps (always true before Android 6).
     */
    public boolean hasOverlayPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Another name for hasOverlayPermission.
     */
    public boolean isLoggedIn() {
        return hasOverlayPermission();
    }

    /**
     * Opens the system screen where the user grants this app the overlay permission.
     */
    public void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is needed because the context may be the application context, which has no task
        // to start the settings screen in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Another name for requestOverlayPermission.
     */
    public void reset() {
        requestOverlayPermission();
    }
}
