package com.fenteren.libraries.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Surface;

/**
 * Display size, density and rotation, read from the system resources so no context has to be
 * handed in first. The values follow configuration changes, as the system resources are updated
 * with them.
 */
public enum DisplayUtils {
    INSTANCE;

    public float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics());
    }

    public int getDisplayWidthPx() {
        return metrics().widthPixels;
    }

    public int getDisplayHeightPx() {
        return metrics().heightPixels;
    }

    /**
     * One of the Surface.ROTATION_* values. Without a window only the orientation is known, so a
     * landscape display is reported as ROTATION_90 and a portrait one as ROTATION_0.
     */
    public int getRotation() {
        return Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Surface.ROTATION_90
                : Surface.ROTATION_0;
    }

    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }
}
