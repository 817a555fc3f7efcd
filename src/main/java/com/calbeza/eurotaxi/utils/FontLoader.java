/*
 * Process-wide cache of Typefaces keyed by asset path, so each font file is read from the assets
 * only once.
 */
package com.calbeza.eurotaxi.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each loaded once and then served from a cache.
 */
public class FontLoader {
    /**
     * Entries are never removed, and a path written differently creates a separate entry.
     */
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized, so two threads can't both load and store the same path.
     */
    public static synchronized Typeface load(String assetPath, Context context) {
        Typeface typeface = cache.get(assetPath);
        if (typeface == null) {
            // If createFromAsset throws for a bad path, nothing is cached and the exception
            // reaches the caller.
            typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
            cache.put(assetPath, typeface);
        }
        return typeface;
    }

    /**
     * Another name for load.
     */
    public static Typeface getTypeface(String assetPath, Context context) {
        return load(assetPath, context);
    }
}
