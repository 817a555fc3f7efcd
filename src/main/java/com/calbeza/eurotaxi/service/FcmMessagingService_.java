/*
 * Subclass that sets the service's notificationHelper, connector and settings from shared
 * instances and a new PreferenceStore.
 */
package com.calbeza.eurotaxi.service;

import com.calbeza.eurotaxi.LocationTracker;
import com.calbeza.eurotaxi.PreferenceStore;
import com.calbeza.eurotaxi.connector.BookingServiceFactory;

/**
 * Fills FcmMessagingService's fields before the service starts.
 */
public final class FcmMessagingService_ extends FcmMessagingService {

  private void init_() {
    notificationHelper = LocationTracker.getInstance(this);
    connector = BookingServiceFactory.getInstance(this);
    settings = new PreferenceStore(this);
  }

  @Override
  public void onCreate() {
    // This must come before super.onCreate, so the parent's creation code finds these fields
    // already set.
    init_();
    super.onCreate();
  }
}
