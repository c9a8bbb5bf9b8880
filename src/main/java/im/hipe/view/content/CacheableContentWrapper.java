/*
 * Forwards drawing, size, scale, bounds, default dimensions and canvas-edition settings to one
 * wrapped Content, so a cacheable subclass can reuse any plain Content. The wrapper keeps its own
 * url, key and reference counts from CacheableComposeContent, while everything drawn or measured
 * comes from the inner content.
 */
package im.hipe.view.content;

import android.graphics.Canvas;
import android.graphics.RectF;

import im.hipe.view.ContentView;

import org.jetbrains.annotations.NotNull;

public abstract class CacheableContentWrapper extends CacheableComposeContent {

    private Content mWrappedContent;

    /**
     * The wrapped content is set once here; getBaseContent lets subclasses reach it for
     * type-specific calls.
     */
    protected CacheableContentWrapper(String url, String key, Content content) {
        super(url, key);
        mWrappedContent = content;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        mWrappedContent.onDraw(canvas);
    }

    @Override
    public int getWidth() {
        return mWrappedContent.getWidth();
    }

    @Override
    public int getHeight() {
        return mWrappedContent.getHeight();
    }

    @Override
    public void setScale(final float scaleFactor) {
        mWrappedContent.setScale(scaleFactor);
    }

    @Override
    public float getScale() {
        return mWrappedContent.getScale();
    }

    @Override
    public void onAttached(ContentView parent) {
        // The inner content is attached first, then super counts the display, which in caching
        // subclasses may run a recycle check.
        mWrappedContent.onAttached(parent);
        super.onAttached(parent);
    }

    @Override
    public void onDetached(ContentView parent) {
        // The inner content is detached first, so any recycling triggered when super lowers the
        // display count happens after that.
        mWrappedContent.onDetached(parent);
        super.onDetached(parent);
    }

    @NotNull
    @Override
    public RectF getBounds() {
        return mWrappedContent.getBounds();
    }

    @Override
    public void setBounds(@NotNull RectF bounds) {
        mWrappedContent.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // Both draw and onDraw forward, so drawing goes entirely through the inner content's own
        // draw path.
        mWrappedContent.draw(canvas);
    }

    @Override
    protected void setUsingCanvasEdition(boolean usingCanvasEdition) {
        mWrappedContent.setUsingCanvasEdition(usingCanvasEdition);
    }

    @Override
    protected boolean isUsingCanvasEdition() {
        return mWrappedContent.isUsingCanvasEdition();
    }

    //<editor-fold desc="Content Wrapping">

    public Content getBaseContent() {
        return mWrappedContent;
    }

    @Override
    public void setDefaultWidth(final int defaultWidth) {
        mWrappedContent.setDefaultWidth(defaultWidth);
    }

    @Override
    public void setDefaultHeight(final int defaultHeight) {
        mWrappedContent.setDefaultHeight(defaultHeight);
    }

    @Override
    public String toString() {
        // Replaces the url-based string of the compose base with one showing the wrapped content.
        return "CacheableContentWrapper{" +
                "mWrappedContent=" + mWrappedContent +
                '}';
    }

    //</editor-fold>


}
