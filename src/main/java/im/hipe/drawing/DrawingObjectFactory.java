package im.hipe.drawing;

import android.graphics.Paint;

import org.jetbrains.annotations.NotNull;

/**
 * Creates strokes with the current default Paint. The caller keeps recolouring its Paint, so each
 * stroke gets its own copy; a shared reference would recolour the strokes already drawn.
 */
public class DrawingObjectFactory {

    private static DrawingObjectFactory sInstance;

    private Paint mDefaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private DrawingObjectFactory() {
    }

    public static DrawingObjectFactory getInstance() {
        if (sInstance == null) {
            sInstance = new DrawingObjectFactory();
        }
        return sInstance;
    }

    public void setDefaultPaint(@NotNull Paint paint) {
        mDefaultPaint = paint;
    }

    /**
     * Starts a stroke at (x, y) with a copy of the default Paint in the given colour.
     */
    public DrawingObject createDrawingObject(float x, float y, int color) {
        Paint paint = new Paint(mDefaultPaint);
        paint.setColor(color);
        return new DrawingObject(x, y, paint);
    }
}
