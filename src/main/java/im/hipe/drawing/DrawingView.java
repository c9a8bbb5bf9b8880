/*
 * Paints the strokes of a DrawingStack it holds by reference, oldest first, so the newest stroke
 * lands on top; both setters only invalidate, and onDraw reads the stack again on the next frame.
 */
package im.hipe.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import org.jetbrains.annotations.Nullable;

/**
 * Draws every stroke of a DrawingStack in view coordinates. The stack is shared, so the owner
 * calls notifyDataSetChanged after changing it.
 */
public class DrawingView extends View {

    /**
     * Null until set, or after setDrawingStack(null); onDraw then draws no strokes.
     */
    private DrawingStack mDrawingStack;

    public DrawingView(Context context) {
        super(context);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDrawingStack(@Nullable DrawingStack drawingStack) {
        mDrawingStack = drawingStack;
        invalidate();
    }

    /**
     * The view keeps no copy of the stack, so a redraw alone picks up added or undone strokes.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDrawingStack != null) {
            for (DrawingObject drawingObject : mDrawingStack) {
                drawingObject.draw(canvas);
            }
        }
    }
}
