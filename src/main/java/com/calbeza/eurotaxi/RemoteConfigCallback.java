/*
 * Declares one no-argument callback, onConfigLoaded, for implementers to supply.
 */
package com.calbeza.eurotaxi;

public interface RemoteConfigCallback {
    void onConfigLoaded();
}
