package sk.zalmezo.framework.helpers;

import android.util.DisplayMetrics;

import sk.zalmezo.framework.ApplicationFramework;

public class Helper {

    /**
     * Rounds the value to 1/precision, e.g. 22.04 with precision 10.0 gives 22.0
     *
     * @param value Value
     * @param precision 10.0 for one decimal place, 100.0 for two...
     * @return Rounded value
     */
    public static double getDoubleValue(double value, double precision) {
        return Math.round(value * precision) / precision;
    }

    /**
     * Converts density-independent pixels to pixels of the device's screen
     *
     * @param dp Value in dp
     * @return Value in pixels
     */
    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = ApplicationFramework.getContext().getResources().getDisplayMetrics();

        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
