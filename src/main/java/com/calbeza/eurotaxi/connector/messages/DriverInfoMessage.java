/*
 * A plain request object that Jackson writes field by field into the login body, with
 * analyticsData nested as an object holding the entries array.
 */
package com.calbeza.eurotaxi.connector.messages;

/**
 * The login request: credentials, device id (IMEI or ANDROID_ID), app version, language and brand.
 * forceRelog asks the server to end a session held on another device.
 */
public class DriverInfoMessage {
    public String callSign;
    public String password;
    public String imei;
    public String version;
    public String language;
    public String brand;
    /**
     * A primitive, so it is always written, as false unless set.
     */
    public boolean forceRelog;
    public AnalyticsData analyticsData;

    public DriverInfoMessage() {
    }

    /**
     * Sets every field as given; the empty constructor above is for Jackson.
     */
    public DriverInfoMessage(String callSign, String password, String imei, String version,
                             String language, String brand, boolean forceRelog,
                             AnalyticsData analyticsData) {
        this.callSign = callSign;
        this.password = password;
        this.imei = imei;
        this.version = version;
        this.language = language;
        this.brand = brand;
        this.forceRelog = forceRelog;
        this.analyticsData = analyticsData;
    }
}
