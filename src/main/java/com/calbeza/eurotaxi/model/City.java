/*
 * Parses one city from remote config JSON into a read-only value; getters expose the fields and
 * nothing changes them afterwards.
 */
package com.calbeza.eurotaxi.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A city the driver can work in, with the dispatch server that serves it (remote config CITIES).
 */
public class City {
    private String id;
    private String localizedName;
    private String host;
    private int tcpPort;
    private int udpPort;

    /**
     * Every key is required: JSONObject.getString and getInt throw JSONException when a key is
     * missing or cannot be converted, so no half-filled City is returned.
     */
    public static City fromJson(JSONObject json) throws JSONException {
        City city = new City();
        city.id = json.getString("id");
        city.localizedName = json.getString("localizedName");
        city.host = json.getString("host");
        city.tcpPort = json.getInt("tcpPort");
        city.udpPort = json.getInt("udpPort");
        return city;
    }

    public String getId() {
        return id;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public String getHost() {
        return host;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public int getUdpPort() {
        return udpPort;
    }
}
