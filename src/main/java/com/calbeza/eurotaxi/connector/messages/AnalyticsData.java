/*
 * A plain holder written as the analyticsData object of DriverInfoMessage; the empty constructor
 * lets Jackson create it.
 */
package com.calbeza.eurotaxi.connector.messages;

/**
 * Analytics entries sent along with the login.
 */
public class AnalyticsData {
    public String[] entries;

    public AnalyticsData() {
    }

    public AnalyticsData(String[] entries) {
        this.entries = entries;
    }
}
