/*
 * Synchronized map of Bundles by key that lives as long as the process.
 */
package com.calbeza.eurotaxi.utils;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Keeps screen state (bundles by key) for the life of the process, so a screen that is destroyed
 * and built again can read what it saved. Its generated singleton is DialogHelper.
 */
public class StateStore {
    private final HashMap<String, Bundle> states = new HashMap<>();

    public synchronized void save(String key, Bundle state) {
        // Stores a copy, so later changes to the caller's bundle don't change what was saved.
        // Bundle's copy constructor copies the top-level mappings only.
        states.put(key, new Bundle(state));
    }

    /**
     * An empty bundle when nothing was saved under the key.
     */
    public synchronized Bundle load(String key) {
        Bundle state = states.get(key);
        // Also returns a copy, so a caller can change the result without touching the stored
        // state.
        return state == null ? new Bundle() : new Bundle(state);
    }
}
