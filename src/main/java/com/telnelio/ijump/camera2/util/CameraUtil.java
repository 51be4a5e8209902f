package com.telnelio.ijump.camera2.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Camera helpers. initialize reads the display metrics once, at application start.
 */
public class CameraUtil {

    /**
     * Defaults to 1, so density-based values stay unscaled until initialize runs.
     */
    private static float sPixelDensity = 1;

    private CameraUtil() {
    }

    public static void initialize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        sPixelDensity = metrics.density;
    }
}
