/*
 * Field holder with no logic; every value, the date included, is taken straight from the server's
 * reply.
 */
package com.calbeza.eurotaxi.model;

/**
 * One row of the statistics list as the server sends it. The amounts are text as the server
 * formats them (a TextView would take an int for a resource id).
 */
public class StatisticsEntry {
    public StatisticsDate date;
    public String orders;
    public String income;
    public String outcome;
    public String gain;
}
