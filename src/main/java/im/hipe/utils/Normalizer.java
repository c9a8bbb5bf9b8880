/*
 * Converts widths, heights, positions, rotation and text size between pixel values and fractions
 * of a compose background size, in both directions. Widths and X values divide by the compose
 * width, heights and Y values by the compose height, and each fromNormalized method multiplies
 * back by the same number. Rotation goes from degrees to radians and back. Text size is scaled by
 * screen density and a wide factor. The four values come either from resources or from the
 * explicit constructor.
 */
package im.hipe.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import im.hipe.R;

public class Normalizer {

    private int composeWidth;
    private int composeHeight;
    private float wideFactor;
    private float densityDpi;

    public Normalizer(Context context) {
        Resources res = context.getResources();
        // Both sizes are resource dimensions already converted to pixels for this device.
        composeWidth = res.getDimensionPixelSize(R.dimen.compose_bg_width);
        composeHeight = res.getDimensionPixelSize(R.dimen.compose_bg_height);
        TypedValue typedValue = new TypedValue();
        // Reads the float stored under the dimen resource as a plain number rather than a pixel
        // size, resolving references first.
        res.getValue(R.dimen.wide_factor, typedValue, true);
        wideFactor = typedValue.getFloat();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        densityDpi = metrics.densityDpi;
    }

    /**
     * Takes the four values as given, with no resource lookup.
     */
    public Normalizer(Context context, int width, int height,
                      float wideFactor, float densityDpi) {
        this.composeWidth = width;
        this.composeHeight = height;
        this.wideFactor = wideFactor;
        this.densityDpi = densityDpi;
    }

    /**
     * Example: 540 with a compose width of 1080 gives 0.5. A compose width of zero makes this
     * float division return infinity or NaN rather than throw.
     */
    public float normalizeWidth(float value) {
        return value / composeWidth;
    }

    public float normalizeHeight(float value) {
        return value / composeHeight;
    }

    public float normalizeX(float value) {
        return value / composeWidth;
    }

    public float normalizeY(float value) {
        return value / composeHeight;
    }

    public float normalizeRotation(float value) {
        return (float) Math.toRadians(value);
    }

    /**
     * Example: 48 at 320 dpi with DENSITY_DEFAULT 160 and wide factor 1 gives 48 / 320 * 160 / 1 =
     * 24.
     */
    public float normalizeTextSize(float value, DisplayMetrics metrics) {
        return value / densityDpi *
                DisplayMetrics.DENSITY_DEFAULT / wideFactor;
    }

    public float fromNormalizedWidth(float value) {
        return value * composeWidth;
    }

    public float fromNormalizedHeight(float value) {
        return value * composeHeight;
    }

    public float fromNormalizedX(float value) {
        return value * composeWidth;
    }

    public float fromNormalizedY(float value) {
        return value * composeHeight;
    }

    public float fromNormalizedRotation(float value) {
        return (float) Math.toDegrees(value);
    }

    public float fromNormalizedTextSize(float value, DisplayMetrics metrics) {
        // Exact inverse of normalizeTextSize: 24 * 320 / 160 * 1 = 48.
        return value * densityDpi /
                DisplayMetrics.DENSITY_DEFAULT * wideFactor;
    }

    public int getComposeWidth() {
        return composeWidth;
    }

    public int getComposeHeight() {
        return composeHeight;
    }
}
