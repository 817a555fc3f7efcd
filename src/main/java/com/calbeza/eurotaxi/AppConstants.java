/*
 * App-wide settings: the languages offered with their codes, the default city and the Twitter
 * screen name read by the timeline.
 */
package com.calbeza.eurotaxi;

public class AppConstants {
    public final static Language[] LANGUAGES = {
            new Language("Українська", "uk"),
            new Language("Русский", "ru")
    };

    public static String DEFAULT_CITY = "Vinnytsia";

    public static final String TWITTER_SCREEN_NAME = null;
}
