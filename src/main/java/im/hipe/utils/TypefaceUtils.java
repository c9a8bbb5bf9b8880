/*
 * Loads font files from the app assets once into a static two-level table, keyed first by family
 * and then by style, and hands them out. setTypefaceFromAttrs applies a font to a TextView and
 * leaves the view unchanged when the pair is not loaded, while getTypeface returns the font and
 * throws IllegalArgumentException for an unknown family or style. In both, a style of -1 means
 * REGULAR.
 */
package im.hipe.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;

public class TypefaceUtils {

    /**
     * Style keys for the inner tables.
     */
    public static class TextStyleAttr {
        public static final int REGULAR = 0;
        public static final int BOLD = 1;
        public static final int ITALIC = 2;
        public static final int LIGHT = 3;
        public static final int BLACK = 4;
        public static final int SEMIBOLD = 5;
    }

    /**
     * Family keys for the outer table.
     */
    public static class TypefaceAttr {
        public static final int MYRIAD_PRO = 0;
        public static final int HELVETICA = 1;
        public static final int SIMPSON = 2;
    }

    /**
     * Built on the first call by either public method and shared by every caller afterwards.
     */
    private static SparseArray<SparseArray<Typeface>> mTypefaces;


    /**
     * Runs its loading only while the table is null, so the assets of the first context passed are
     * the ones used. Myriad Pro gets all six styles; the other two families get one style each.
     */
    private static void initTypefacesIfNeeded(Context context) {
        if (mTypefaces == null) {
            mTypefaces = new SparseArray<>();
            SparseArray<Typeface> typeface = new SparseArray<>();
            typeface.append(TextStyleAttr.REGULAR,
                    Typeface.createFromAsset(context.getAssets(), "MyriadPro-Regular.otf"));
            typeface.append(TextStyleAttr.BOLD, Typeface.createFromAsset(context.getAssets(),
                    "MyriadPro-Bold.otf"));
            typeface.append(TextStyleAttr.ITALIC, Typeface.createFromAsset(context.getAssets(),
                    "MyriadPro-It.otf"));
            typeface.append(TextStyleAttr.LIGHT, Typeface.createFromAsset(context.getAssets(),
                    "MyriadPro-Light.otf"));
            typeface.append(TextStyleAttr.BLACK, Typeface.createFromAsset(context.getAssets(),
                    "MyriadPro-Black.otf"));
            typeface.append(TextStyleAttr.SEMIBOLD, Typeface.createFromAsset(context.getAssets(),
                    "MyriadPro-Semibold.otf"));
            mTypefaces.append(TypefaceAttr.MYRIAD_PRO, typeface);

            typeface = new SparseArray<>();
            // HELVETICA holds only BOLD, so REGULAR or -1 for it finds nothing:
            // setTypefaceFromAttrs does nothing and getTypeface throws.
            typeface.append(TextStyleAttr.BOLD, Typeface.createFromAsset(context.getAssets(),
                    "RobotoBold.ttf"));
            mTypefaces.append(TypefaceAttr.HELVETICA, typeface);

            typeface = new SparseArray<>();
            // SIMPSON holds only REGULAR.
            typeface.append(TextStyleAttr.REGULAR, Typeface.createFromAsset(context.getAssets(),
                    "Simpson.ttf"));
            mTypefaces.append(TypefaceAttr.SIMPSON, typeface);
        }
    }

    public static void setTypefaceFromAttrs(@NotNull TextView textView,
            int typefaceValue, int styleValue) {
        initTypefacesIfNeeded(textView.getContext());

        SparseArray<Typeface> typefaces = mTypefaces.get(typefaceValue);
        if (typefaces != null) {
            // Both lookups may miss; either miss leaves the view's typeface unchanged.
            Typeface typeface = typefaces.get(styleValue == -1 ? TextStyleAttr.REGULAR : styleValue);
            if (typeface != null) {
                textView.setTypeface(typeface);
            }
        }
    }

    public static Typeface getTypeface(Context context, int typefaceValue, int styleValue) {
        initTypefacesIfNeeded(context);
        SparseArray<Typeface> typefaces = mTypefaces.get(typefaceValue);
        if (typefaces == null) {
            throw new IllegalArgumentException("Illegal typefaceIndex: " + typefaceValue);
        }
        Typeface typeface = typefaces.get(styleValue == -1 ? TextStyleAttr.REGULAR : styleValue);
        if (typeface == null) {
            throw new IllegalArgumentException("Illegal styleIndex: " + styleValue);
        }
        return typeface;
    }
}
