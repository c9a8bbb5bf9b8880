/*
 * Wraps an Android Drawable as Content that draws itself at its stored bounds instead of through
 * the canvas scale and translate in Content.draw. Every setBounds or setScale call pushes the
 * current mBounds, truncated to ints, into the drawable, so the caller must supply bounds already
 * sized for the scale. Width and height report the intrinsic size times both scale factors.
 */
package im.hipe.view.content;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;

/**
 * Content for View
 */
public class DrawableContent extends Content {

    private static final boolean DEBUG = false;
    private static final String TAG = "hipe.DrawableContent";

    private Drawable mDrawable;

    private String mContentDescription;

    public DrawableContent(@NotNull Drawable drawable) {
        super();
        mDrawable = drawable;
        //используем свои методы масштабирования
        setUsingCanvasEdition(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        mDrawable.draw(canvas);
    }

    @Override
    public int getWidth() {
        // For example, an intrinsic width of 100 with scale 1.5 and defaultScale 1 gives 150.
        return (int)(mDrawable.getIntrinsicWidth() * mScaleFactor * defaultScale);
    }

    @Override
    public int getHeight() {
        return (int)(mDrawable.getIntrinsicHeight() * mScaleFactor * defaultScale);
    }

    @Override
    public void setBounds(@NotNull RectF bounds) {
        super.setBounds(bounds);
        setDrawableBounds();
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        setDrawableBounds();
    }

    private void setDrawableBounds() {
        final int left = (int)mBounds.left;
        final int top = (int)mBounds.top;
        final int right = (int)mBounds.right;
        final int bottom = (int)mBounds.bottom;
        mDrawable.setBounds(left, top, right, bottom);
    }

    public String getContentDescription() {
        return mContentDescription;
    }

    public void setContentDescription(String contentDescription) {
        mContentDescription = contentDescription;
    }

    public Drawable getDrawable(){
        return mDrawable;
    }
}
