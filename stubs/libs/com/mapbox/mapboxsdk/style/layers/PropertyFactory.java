// Stand-in for the Mapbox map SDK's PropertyFactory (the SDK's renderer cannot run on the JVM):
// the fill properties the app sets. Colour ints become "rgba(r, g, b, a)" strings, as in the SDK.
package com.mapbox.mapboxsdk.style.layers;

import android.graphics.Color;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class PropertyFactory {

    public static PropertyValue<String> fillColor(int value) {
        return new PropertyValue<>("fill-color", colorToRgbaString(value));
    }

    public static PropertyValue<Float> fillOpacity(Float value) {
        return new PropertyValue<>("fill-opacity", value);
    }

    public static PropertyValue<String> fillOutlineColor(int value) {
        return new PropertyValue<>("fill-outline-color", colorToRgbaString(value));
    }

    private static String colorToRgbaString(int color) {
        String alpha = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US))
                .format(((float) ((color >> 24) & 0xFF)) / 255.0f);
        return String.format(Locale.US, "rgba(%d, %d, %d, %s)", Color.red(color), Color.green(color), Color.blue(color), alpha);
    }
}
