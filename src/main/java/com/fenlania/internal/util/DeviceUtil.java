/*
 * Reads device facts as strings: the screen orientation, the display density in dpi, and the
 * manufacturer joined to the model.
 */
package com.fenlania.internal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class DeviceUtil {

    public static String getScreenOrientation(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        // Any orientation other than landscape, including undefined or square, is reported as
        // "portrait".
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
    }

    public static String getDisplayDensity(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
