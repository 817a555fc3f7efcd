/*
 * Wraps three GET requests to the statistics endpoints through ServerConnector.call, mapping each
 * JSON array onto an entity array.
 */
package com.calbeza.eurotaxi.connector.rest;

import com.calbeza.eurotaxi.connector.ServerConnector;
import com.calbeza.eurotaxi.model.Spending;
import com.calbeza.eurotaxi.model.StatisticsDate;
import com.calbeza.eurotaxi.model.StatisticsEntry;

import org.springframework.http.HttpMethod;

/**
 * REST calls for the driver's statistics (ServerConnector.statisticsClient). null means the call
 * failed.
 */
public class StatisticsClient {

    private final ServerConnector connector;

    public StatisticsClient(ServerConnector connector) {
        this.connector = connector;
    }

    /**
     * The periods (months), or with a period the entries of its days.
     */
    public StatisticsEntry[] getStatistics(StatisticsDate period) {
        // A null period asks for the list of periods, with no query parameters.
        if (period == null) {
            return connector.call(HttpMethod.GET, "/api/statistics", null, StatisticsEntry[].class);
        }
        // The period's year and month fill the query, in that order, as URI variables.
        return connector.call(HttpMethod.GET, "/api/statistics?year={year}&month={month}", null, StatisticsEntry[].class,
                period.year, period.month);
    }

    /**
     * The spendings of one day.
     */
    public Spending[] getSpendings(String date) {
        // The date string goes into the path as given, encoded by URI template expansion.
        return connector.call(HttpMethod.GET, "/api/statistics/{date}", null, Spending[].class, date);
    }
}
