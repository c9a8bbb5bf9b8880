/*
 * Boolean flags fixed when the class loads, by comparing the device SDK level with Jelly Bean for
 * the first two and Jelly Bean MR2 for the last.
 */
package im.hipe.utils;

import android.os.Build;

/**
 * Constants that are dependent on a specific API version.
 */
public class ApiHelper {
    public static final boolean HAS_AUTO_FOCUS_MOVE_CALLBACK =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean HAS_SURFACE_TEXTURE_RECORDING =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    public static final boolean HAS_ORIENTATION_LOCK =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
}
