package im.hipe.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import org.jetbrains.annotations.NotNull;

/**
 * One finger stroke: a polyline that starts at the touch-down point, drawn with its own Paint.
 * The points are kept beside the Path so the stroke can be written out as SVG.
 */
public class DrawingObject {

    private final Path mPath = new Path();
    private final Paint mPaint;
    /**
     * x0, y0, x1, y1, ... in view pixels, starting with the touch-down point.
     */
    private float[] mPoints = new float[16];
    private int mPointCount;

    /**
     * @param paint owned by this stroke from now on; the factory hands in a copy.
     */
    DrawingObject(float x, float y, @NotNull Paint paint) {
        mPaint = paint;
        mPath.moveTo(x, y);
        addPoint(x, y);
    }

    public void lineTo(float x, float y) {
        mPath.lineTo(x, y);
        addPoint(x, y);
    }

    public void draw(@NotNull Canvas canvas) {
        canvas.drawPath(mPath, mPaint);
    }

    public int getColor() {
        return mPaint.getColor();
    }

    public float getStrokeWidth() {
        return mPaint.getStrokeWidth();
    }

    /**
     * Number of points, the touch-down point included.
     */
    public int getPointCount() {
        return mPointCount;
    }

    public float getX(int index) {
        return mPoints[index * 2];
    }

    public float getY(int index) {
        return mPoints[index * 2 + 1];
    }

    private void addPoint(float x, float y) {
        if (mPointCount * 2 + 2 > mPoints.length) {
            float[] points = new float[mPoints.length * 2];
            System.arraycopy(mPoints, 0, points, 0, mPointCount * 2);
            mPoints = points;
        }
        mPoints[mPointCount * 2] = x;
        mPoints[mPointCount * 2 + 1] = y;
        mPointCount++;
    }
}
