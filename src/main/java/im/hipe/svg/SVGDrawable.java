package im.hipe.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Draws an SVG document stretched to the drawable's bounds. The rendering is kept in a bitmap of
 * the bounds' size and made again only when that size changes or after recycleCache.
 */
public class SVGDrawable extends Drawable {

    private static final String TAG = "hipe.SVGDrawable";

    private final SVGParserRenderer mRenderer;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    @Nullable
    private Bitmap mCache;

    public SVGDrawable(@NotNull SVGParserRenderer renderer) {
        mRenderer = renderer;
    }

    @Override
    public void draw(@NotNull Canvas canvas) {
        final Rect bounds = getBounds();
        final int width = bounds.width();
        final int height = bounds.height();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mCache == null || mCache.getWidth() != width || mCache.getHeight() != height) {
            recycleCache();
            mCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            mRenderer.render(new Canvas(mCache), new RectF(0, 0, width, height));
        }
        canvas.drawBitmap(mCache, bounds.left, bounds.top, mPaint);
    }

    /**
     * Bytes of the rendering at the document's own size. It does not follow the cached bitmap,
     * whose size changes with the bounds, so a memory cache can count it once.
     */
    public int getMemorySize() {
        return mRenderer.getWidth() * mRenderer.getHeight() * 4;
    }

    /**
     * Frees the cached rendering. The drawable stays usable: the next draw renders again.
     */
    public void recycleCache() {
        if (mCache != null) {
            mCache.recycle();
            mCache = null;
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mRenderer.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mRenderer.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
