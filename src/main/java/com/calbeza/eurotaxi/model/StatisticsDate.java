/*
 * Value holder for a statistics day or month that can travel in an Intent through a Parcel and be
 * formatted for display or for requests.
 */
package com.calbeza.eurotaxi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * The day or the period (a month) a statistics entry covers, as the server sends it. A null day
 * marks a period; months are 1-based. It travels between the statistics screens as the
 * "statisticsDate" extra.
 */
public class StatisticsDate implements Parcelable {
    public Integer year;
    public Integer month;
    public Integer day;

    /**
     * Reads year, month and day in the same order writeToParcel writes them; changing one order
     * without the other mixes the fields up.
     */
    public static final Parcelable.Creator<StatisticsDate> CREATOR = new Parcelable.Creator<StatisticsDate>() {
        @Override
        public StatisticsDate createFromParcel(Parcel parcel) {
            StatisticsDate date = new StatisticsDate();
            // readValue gives back null for a null written by writeValue, so a missing day
            // survives the trip.
            date.year = (Integer) parcel.readValue(Integer.class.getClassLoader());
            date.month = (Integer) parcel.readValue(Integer.class.getClassLoader());
            date.day = (Integer) parcel.readValue(Integer.class.getClassLoader());
            return date;
        }

        @Override
        public StatisticsDate[] newArray(int size) {
            return new StatisticsDate[size];
        }
    };

    /**
     * "31.01" for a day, "01.2020" for a month, "2020" for a whole year.
     */
    public String getShortDateForDisplay() {
        if (day != null) {
            return String.format(Locale.US, "%02d.%02d", day, month);
        }
        if (month != null) {
            // The year is not padded: month 3 of 2020 gives "03.2020".
            return String.format(Locale.US, "%02d.%d", month, year);
        }
        return String.valueOf(year);
    }

    /**
     * The day as the server takes it in requests, e.g. "2020-01-31".
     */
    public String getDateForRequest() {
        // Expects year, month and day all set; %02d pads, so 2020, 1 and 5 give "2020-01-05".
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(year);
        parcel.writeValue(month);
        parcel.writeValue(day);
    }
}
