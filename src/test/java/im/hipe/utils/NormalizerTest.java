package im.hipe.utils;

import android.app.Application;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Positions, sizes, rotation, text size and font of a subview go to the wire and come back
 * unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class NormalizerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void valuesComeBackFromTheirNormalisedForm() {
        Normalizer normalizer = new Normalizer(mApp);
        DisplayMetrics metrics = mApp.getResources().getDisplayMetrics();
        assertEquals(0.5f, normalizer.normalizeX(normalizer.fromNormalizedX(0.5f)), 1e-4);
        assertEquals(0.25f, normalizer.normalizeY(normalizer.fromNormalizedY(0.25f)), 1e-4);
        assertEquals(0.8f, normalizer.normalizeWidth(normalizer.fromNormalizedWidth(0.8f)), 1e-4);
        assertEquals(0.1f, normalizer.normalizeHeight(normalizer.fromNormalizedHeight(0.1f)), 1e-4);
        assertEquals(30f, normalizer.fromNormalizedRotation(normalizer.normalizeRotation(30f)), 1e-3);
        assertEquals(48f, normalizer.fromNormalizedTextSize(normalizer.normalizeTextSize(48f, metrics), metrics), 1e-3);
        // the working area is 2:3, so a square picture is two thirds as tall as wide, normalised
        assertEquals(normalizer.normalizeWidth(100) * 2 / 3f, normalizer.normalizeHeight(100), 1e-4);
    }

    @Test
    public void aFontIdNamesTheFontAtItsIndex() {
        for (int index = 0; index < ComposeTypefaces.size(); index++) {
            assertEquals(ComposeTypefaces.getTypeface(mApp, index),
                    ComposeTypefaces.getTypefaceById(mApp, ComposeTypefaces.getFontIdAt(index)));
        }
    }
}
