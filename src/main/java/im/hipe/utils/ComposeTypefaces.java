/*
 * Loads font assets either by id or by list position. Font ids map to asset file names. A second
 * table orders six of those ids into positions 0 to 5; size, getTypeface and getFontIdAt work on
 * positions, and getTypefaceById works on ids. Each call creates a new Typeface from the context's
 * assets, with no caching.
 */
package im.hipe.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.SparseIntArray;

import org.jetbrains.annotations.NotNull;

public class ComposeTypefaces {
    private static final String TAG = "hipe.ComposeTypefaces";
    private static SparseArray<String> mTypefaceNames;            // name of typeface.indexed by fontId
    private static SparseIntArray mTypefaceIds;                   // map font index at array to font id

    private static final boolean DEBUG = false;
    static {
        mTypefaceNames = new SparseArray<String>();
        mTypefaceNames.append(9, "neucha.otf");
        mTypefaceNames.append(6, "Hagin Caps Medium.otf");
        mTypefaceNames.append(11, "TrendSansFour.otf");
        mTypefaceNames.append(2, "Appetite-New.otf");
        mTypefaceNames.append(3, "Colleged.ttf");
        mTypefaceNames.append(4, "DS-Eraser-Cyr.ttf");
        mTypefaceNames.append(5, "GenplanFree-Inline.otf");
        mTypefaceNames.append(10, "Simpson.ttf");
        mTypefaceNames.append(13, "Whypo.ttf");

        mTypefaceIds = new SparseIntArray();
        mTypefaceIds.append(0, 9);
        mTypefaceIds.append(1, 6);
        mTypefaceIds.append(2, 2);
        mTypefaceIds.append(3, 4);
        mTypefaceIds.append(4,5);
        mTypefaceIds.append(5, 10);
    }

    public static int size(){
        return mTypefaceIds.size();
    }

    /**
     * Checks the position against the six entries. For example, position 1 resolves to id 6 and
     * the asset "Hagin Caps Medium.otf".
     */
    public static Typeface getTypeface(@NotNull Context context, int index) {
        if (index < 0 || index >= mTypefaceIds.size())
            throw new IndexOutOfBoundsException("index " + index + " out of array with size = " + mTypefaceIds.size());
        int id = mTypefaceIds.get(index);
        AssetManager assetMngr = context.getAssets();
        Typeface tf = Typeface.createFromAsset(assetMngr, mTypefaceNames.get(id));

        return tf;
    }

    public static Typeface getTypefaceById(@NotNull Context context, int id) {
        String typefaceName = mTypefaceNames.get(id);

        // Unknown ids fall back to id 9, the font at position 0.
        if(typefaceName == null) {
            typefaceName = mTypefaceNames.get(9);
        }

        AssetManager assetMngr = context.getAssets();
        Typeface tf = Typeface.createFromAsset(assetMngr, typefaceName);

        return tf;
    }

    /**
     * No range check: a position outside 0 to 5 yields 0, which is SparseIntArray's default for a
     * missing key.
     */
    public static int getFontIdAt(int index) {
        return mTypefaceIds.get(index);
    }
}
