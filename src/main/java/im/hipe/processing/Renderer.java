package im.hipe.processing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import org.jetbrains.annotations.NotNull;

/**
 * Renderer for providing rendering of HipeLayout's into Bitmap's.
 */
public class Renderer {

    public interface RenderingListener {
        void onRenderingFinished(Bitmap bitmap);
    }

    /**
     * Renders layout to a bitmap of given dimensions.
     */
    public static Bitmap renderToBitmap(@NotNull Context context, HipeLayout hipeLayout, @NotNull Bitmap bitmap) {
        // A null layout leaves the bitmap untouched.
        if (hipeLayout != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Wrap the view with a FrameLayout with a fixed size and measure.
            FrameLayout frameLayout = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            hipeLayout.setLayoutParams(params);
            frameLayout.addView(hipeLayout);
            // A plain pixel count acts as an UNSPECIFIED MeasureSpec, because that mode's bits are
            // zero. layout() then pins the bounds to the bitmap size.
            frameLayout.measure(width, height);
            frameLayout.layout(0, 0, width, height);
            // Being detached, neither view gets global layout on its own. Dispatching on both
            // observers reaches the listener that HipeLayout added in its constructor, which runs
            // initView.
            frameLayout.getViewTreeObserver().dispatchOnGlobalLayout();
            hipeLayout.getViewTreeObserver().dispatchOnGlobalLayout();
            // Relayout one more time in case of images views not easily render
            frameLayout.measure(width, height);
            frameLayout.layout(0, 0, width, height);
            frameLayout.layout(0, 0, width, height);
            // This must follow initView, which creates the children it fills.
            hipeLayout.updateView();

            // Render the view, then return the bitmap.
            Canvas canvas = new Canvas(bitmap);
            frameLayout.draw(canvas);
        }
        // This is the same bitmap that was passed in, now drawn on.
        return bitmap;
    }

    /**
     * Renders layout to a bitmap of given dimensions and returns it to listener.
     */
    public static void renderToBitmap(@NotNull Context context, HipeLayout hipeLayout, @NotNull final Bitmap bitmap,
                                      @NotNull final RenderingListener listener) {
        // With no layout, the listener is called at once with the untouched bitmap.
        if (hipeLayout == null) {
            listener.onRenderingFinished(bitmap);
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Wrap the view with a FrameLayout with a fixed size and measure.
            final FrameLayout frameLayout = new FrameLayout(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            hipeLayout.setLayoutParams(params);
            frameLayout.addView(hipeLayout);
            frameLayout.measure(width, height);
            frameLayout.layout(0, 0, width, height);
            frameLayout.getViewTreeObserver().dispatchOnGlobalLayout();
            hipeLayout.getViewTreeObserver().dispatchOnGlobalLayout();
            // Relayout one more time in case of images views not easily render
            frameLayout.measure(width, height);
            frameLayout.layout(0, 0, width, height);
            frameLayout.layout(0, 0, width, height);
            hipeLayout.updateView();

            // If an async layout is still loading, drawing waits until notifyLoadingFinished. A
            // layout that has already finished is drawn now.
            if (hipeLayout.isAsync() && !hipeLayout.isLoadingFinished()) {
                hipeLayout.setLoadingListener(new HipeLayout.LoadingListener() {
                    @Override
                    public void onLoadingFinished() {
                        finishRendering(frameLayout, bitmap, listener);
                    }
                });
            } else {
                finishRendering(frameLayout, bitmap, listener);
            }
        }
    }

    /**
     * Loaded content can change child sizes, so layout is redone before drawing.
     */
    private static void finishRendering(
            @NotNull FrameLayout frame, @NotNull Bitmap bitmap, @NotNull RenderingListener listener) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        frame.measure(width, height);
        frame.layout(0, 0, width, height);

        // Render the view, then return the bitmap.
        Canvas canvas = new Canvas(bitmap);
        frame.draw(canvas);

        listener.onRenderingFinished(bitmap);
    }


}
