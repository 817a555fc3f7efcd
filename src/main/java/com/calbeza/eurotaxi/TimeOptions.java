/*
 * Builds the list of arrival minutes from five integers of RemoteConfig, read afresh on each
 * getOptions call, and keeps one TimeOptions for the process.
 */
package com.calbeza.eurotaxi;

import android.content.Context;

import java.util.ArrayList;

/**
 * Minutes offered in the trip screen's custom arrival list, built from the TIME_CHOOSER_* remote
 * config keys: from the start time in small steps up to the small-step limit, then in big steps up
 * to the maximum. For example 15, 5, 30, 10 and 60 give 15, 20, 25, 30, 40, 50, 60.
 */
public class TimeOptions {
    private static TimeOptions instance;

    private final RemoteConfig config;

    private TimeOptions(RemoteConfig config) {
        this.config = config;
    }

    public static TimeOptions getInstance(Context context) {
        if (instance == null) {
            // AppSettings supplies the RemoteConfig; the first caller's context is the one used.
            instance = new TimeOptions(AppSettings.getInstance(context));
        }
        return instance;
    }

    /**
     * Minutes as strings, read from the current remote config on each call. Each call returns a
     * new list, so the caller may add to it.
     */
    public ArrayList<String> getOptions() {
        ArrayList<String> options = new ArrayList<>();
        int smallStep = config.getTimeChooserSmallDifference();
        int smallStepLimit = config.getTimeChooserMaxTimeWithSmallDifference();
        int bigStep = config.getTimeChooserBigDifference();
        int maxTime = config.getTimeChooserMaxTime();
        int time = config.getTimeChooserStartTime();
        // maxTime is included when a step lands on it exactly; a start above maxTime gives an
        // empty list.
        while (time <= maxTime) {
            options.add(String.valueOf(time));
            // The step is chosen from the value just added: with start 10, small step 5, limit 20,
            // big step 15 and maximum 50 the list is 10, 15, 20, 35, 50.
            int step = time < smallStepLimit ? smallStep : bigStep;
            // A step that is not positive would never reach the maximum.
            if (step <= 0) {
                break;
            }
            time += step;
        }
        return options;
    }
}
