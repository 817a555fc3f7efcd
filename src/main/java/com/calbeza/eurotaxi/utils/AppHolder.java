/*
 * Keeps the app's single map of photo type id to local image path in SharedPreferences as one JSON
 * object. Callers load the whole map, change it and save it back.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Process-wide holder of the store of photo-report images: photo type id to the local path of its
 * picture. preferenceStore and photoPaths are one store under two names.
 */
public class AppHolder {
    /**
     * Stays null until init runs, and getInstance returns that null.
     */
    private static AppHolder instance;

    public final PhotoPathStore preferenceStore;
    public final PhotoPathStore photoPaths;

    private AppHolder(Context context) {
        preferenceStore = new PhotoPathStore(context.getSharedPreferences("photo_paths", Context.MODE_PRIVATE));
        photoPaths = preferenceStore;
    }

    public static void init(Context context) {
        // The application context is kept so that no activity is held. A second call replaces the
        // holder.
        instance = new AppHolder(context.getApplicationContext());
    }

    public static AppHolder getInstance() {
        return instance;
    }

    public static class PhotoPathStore {
        /**
         * The whole map is stored as a single JSON string under this one key.
         */
        private static final String KEY = "paths";
        private final SharedPreferences preferences;

        PhotoPathStore(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public ArrayMap<String, String> load() {
            ArrayMap<String, String> paths = new ArrayMap<>();
            try {
                // A missing key reads as an empty object. If the string doesn't parse, the
                // exception is thrown here, before any entry is added, so the map comes back
                // empty.
                JSONObject json = new JSONObject(preferences.getString(KEY, "{}"));
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    paths.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Logger.error("AppHolder", "Stored photo paths are unreadable", e);
            }
            return paths;
        }

        public void save(ArrayMap<String, String> paths) {
            // Replaces the whole stored map; apply writes to disk asynchronously.
            preferences.edit().putString(KEY, new JSONObject(paths).toString()).apply();
        }
    }
}
