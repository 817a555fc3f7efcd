/*
 * Wraps the private SharedPreferences file "AppState" in typed fields: each reader method returns
 * a field bound to one key and its default, and the nested AppStateChain returns editor fields for
 * the same keys. Values are read through the fields directly, while writes go through a chain from
 * edit() whose puts are saved together by apply(). Reader and editor methods repeat the key names
 * as plain strings, so a key renamed on one side must be renamed on the other.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.FloatPrefEditorField;
import org.androidannotations.api.sharedpreferences.FloatPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.LongPrefEditorField;
import org.androidannotations.api.sharedpreferences.LongPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * The app's shared preferences. AppState_ and PreferenceStore are the same helper under other names.
 * Some preferences are read under two names; both names use one key:
 * isLoggedOn = loggedIn, getCallSign = login = callSign, sessionToken = authToken (the token the
 * server gave at login), isRelogRequired = photoRequest (a pending photo report sends the driver
 * back to the login screen), getModeStore = mode.
 */
public class AppState extends SharedPreferencesHelper {
    public AppState(Context context) {
        // The file name is fixed, so every AppState, AppState_ or PreferenceStore built from any
        // context of this app opens the same file; MODE_PRIVATE keeps it to this app.
        super(context.getSharedPreferences("AppState", Context.MODE_PRIVATE));
    }

    public AppStateChain edit() {
        // Each call starts a fresh editor; puts made on it are not seen through the reader fields
        // until that chain is applied.
        return new AppStateChain(getSharedPreferences());
    }

    public AppStateChain chain() {
        return edit();
    }

    // Session

    public StringPrefField callSign() {
        // The default is an empty string, so a driver who never logged in reads an empty call sign
        // rather than null.
        return stringField("callSign", "");
    }

    public StringPrefField getCallSign() {
        return callSign();
    }

    public StringPrefField login() {
        return callSign();
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public StringPrefField authToken() {
        // Empty until a token is stored; readers cannot tell an unset token from a stored empty
        // one.
        return stringField("authToken", "");
    }

    public StringPrefField sessionToken() {
        return authToken();
    }

    public BooleanPrefField loggedIn() {
        return booleanField("loggedIn", false);
    }

    public BooleanPrefField isLoggedOn() {
        return loggedIn();
    }

    public BooleanPrefField isLoggedOut() {
        // A key of its own, separate from loggedIn; this class does not keep the two in step.
        return booleanField("isLoggedOut", false);
    }

    public BooleanPrefField photoRequest() {
        return booleanField("photoRequest", false);
    }

    public BooleanPrefField isRelogRequired() {
        return photoRequest();
    }

    // Office settings

    public BooleanPrefField navigatorEnabled() {
        return booleanField("navigatorEnabled", false);
    }

    public BooleanPrefField notificationsEnabled() {
        return booleanField("notificationsEnabled", false);
    }

    public StringPrefField ownerName() {
        return stringField("ownerName", "");
    }

    // Main screen mode (order list or map)

    public StringPrefField mode() {
        // Empty until a mode is stored, so readers must handle a value that is neither the list
        // nor the map.
        return stringField("mode", "");
    }

    public StringPrefField getModeStore() {
        return mode();
    }

    /**
     * MainFragment's way to the editor: getComponent().getStateChain() is edit().
     */
    public AppState getComponent() {
        return this;
    }

    public AppStateChain getStateChain() {
        return edit();
    }

    // Map

    public BooleanPrefField trackingEnabled() {
        return booleanField("trackingEnabled", false);
    }

    public StringPrefField cameraLocation() {
        return stringField("cameraLocation", "");
    }

    public FloatPrefField cameraZoom() {
        // The float type must match the editor's floatField for this key; SharedPreferences throws
        // ClassCastException when a key stored as one type is read as another.
        return floatField("cameraZoom", 0.0F);
    }

    // Trip

    public IntPrefField counterMode() {
        return intField("counterMode", 0);
    }

    public BooleanPrefField useGoogleMaps() {
        return booleanField("useGoogleMaps", false);
    }

    public LongPrefField tripStartTime() {
        // Reads 0 until a trip start is stored; tripWaitTime and tripDistance likewise start at
        // zero.
        return longField("tripStartTime", 0L);
    }

    public LongPrefField tripWaitTime() {
        return longField("tripWaitTime", 0L);
    }

    public FloatPrefField tripDistance() {
        return floatField("tripDistance", 0.0F);
    }

    /**
     * The order whose trip the other trip values belong to.
     */
    public LongPrefField tripOrderId() {
        // Reads 0 until an order id is written through the editor.
        return longField("tripOrderId", 0L);
    }

    /**
     * Editor over the same keys; changes are written by apply().
     */
    public static final class AppStateChain extends EditorHelper<AppStateChain> {
        /**
         * Package-private, so code outside this package gets a chain only through edit(), chain()
         * or getStateChain().
         */
        AppStateChain(android.content.SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public StringPrefEditorField<AppStateChain> callSign() {
            // Editor keys repeat the reader's strings; a typo here writes a key the readers never
            // look at.
            return stringField("callSign");
        }

        public StringPrefEditorField<AppStateChain> password() {
            return stringField("password");
        }

        public StringPrefEditorField<AppStateChain> authToken() {
            return stringField("authToken");
        }

        public BooleanPrefEditorField<AppStateChain> loggedIn() {
            return booleanField("loggedIn");
        }

        public BooleanPrefEditorField<AppStateChain> isLoggedOn() {
            return loggedIn();
        }

        public BooleanPrefEditorField<AppStateChain> photoRequest() {
            return booleanField("photoRequest");
        }

        public BooleanPrefEditorField<AppStateChain> navigatorEnabled() {
            return booleanField("navigatorEnabled");
        }

        public StringPrefEditorField<AppStateChain> mode() {
            return stringField("mode");
        }

        /**
         * MainFragment's name for writing the mode: getState(mode) is mode().put(mode).
         */
        public AppStateChain getState(String mode) {
            // put returns this same chain, so further puts and apply() can follow in one
            // expression.
            return mode().put(mode);
        }

        public BooleanPrefEditorField<AppStateChain> trackingEnabled() {
            return booleanField("trackingEnabled");
        }

        public StringPrefEditorField<AppStateChain> cameraLocation() {
            return stringField("cameraLocation");
        }

        public FloatPrefEditorField<AppStateChain> cameraZoom() {
            return floatField("cameraZoom");
        }

        public IntPrefEditorField<AppStateChain> counterMode() {
            return intField("counterMode");
        }

        public BooleanPrefEditorField<AppStateChain> useGoogleMaps() {
            return booleanField("useGoogleMaps");
        }

        public LongPrefEditorField<AppStateChain> tripStartTime() {
            return longField("tripStartTime");
        }

        public LongPrefEditorField<AppStateChain> tripWaitTime() {
            return longField("tripWaitTime");
        }

        public FloatPrefEditorField<AppStateChain> tripDistance() {
            return floatField("tripDistance");
        }

        public FloatPrefEditorField<AppStateChain> tripCost() {
            return floatField("tripCost");
        }

        public LongPrefEditorField<AppStateChain> tripOrderId() {
            return longField("tripOrderId");
        }
    }
}
