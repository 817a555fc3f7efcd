/*
 * Jackson fills the public fields by name and skips unknown ones, so a field the server leaves out
 * keeps its default of 0, false or null.
 */
package com.calbeza.eurotaxi.connector.messages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An order as the server sends it, in lists (accepted, pending, all orders) and as the base of the
 * pushed new and updated orders. Order.fromMessage turns it into an Order. status is
 * "accepted", "arrived" or "landed" ("cancelled" on updates).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicOrderMessage {
    public long orderId;
    public String status;
    public String backgroundColor;
    public String[] route;
    public double[] startCoords;
    public String[] tags;
    public String comment;
    public String callSign;
    public String phone;
    /**
     * Money amounts are held as BigDecimal, which keeps the server's decimal values exact, unlike
     * double.
     */
    public BigDecimal cost;
    public BigDecimal tipAmount;
    public BigDecimal commissionAmount;
    public boolean isSos;
    public Date preOrderTime;
    public Date arrivalTime;
    public Date onPlaceTime;
    public Date bookingTime;
}
