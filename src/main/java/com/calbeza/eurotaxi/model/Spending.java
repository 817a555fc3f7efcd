/*
 * Plain field holder; the text fields are kept as received, with no parsing here.
 */
package com.calbeza.eurotaxi.model;

/**
 * One order or expense of a day's statistics as the server sends it, all columns as text.
 */
public class Spending {
    public String time;
    public String comment;
    public String sum;
    public String gain;
}
