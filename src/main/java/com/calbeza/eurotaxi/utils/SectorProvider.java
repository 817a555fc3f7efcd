/*
 * Thread-safe list of RoundSector values, filled through clear and add and read as a snapshot.
 */
package com.calbeza.eurotaxi.utils;

import com.calbeza.eurotaxi.model.RoundSector;

import java.util.ArrayList;

/**
 * The order sectors the server gave, in the order it gave them (ascending radius). Filled from a
 * background thread by MainActivity and read by the map, so every access is synchronized and
 * readers get a copy. Its generated singleton is SectorProviderFactory.
 */
public class SectorProvider {
    private final ArrayList<RoundSector> sectors = new ArrayList<>();

    /**
     * Clear and each add lock separately, so a reader between them sees a partial list.
     */
    public synchronized void clear() {
        sectors.clear();
    }

    public synchronized void add(RoundSector sector) {
        sectors.add(sector);
    }

    public synchronized ArrayList<RoundSector> getSectors() {
        // A new list each time: later changes to the provider don't affect it. The RoundSector
        // objects themselves are shared.
        return new ArrayList<>(sectors);
    }
}
