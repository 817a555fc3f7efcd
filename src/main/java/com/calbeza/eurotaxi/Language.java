/*
 * Immutable pair of strings; both fields are stored as given, with no check for null or code
 * length.
 */
package com.calbeza.eurotaxi;

/**
 * A language the app offers: its name in that language and its two-letter code.
 */
public class Language {
    public final String nativeName;
    public final String languageCode;

    public Language(String nativeName, String languageCode) {
        this.nativeName = nativeName;
        this.languageCode = languageCode;
    }
}
