package im.hipe.view.content;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import im.hipe.view.ContentView;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Базовый класс для контента
 */
public abstract class Content {
    /**
     * -1 marks a default size as not set. setupDefaultScale treats any non-positive ratio as
     * unset.
     */
    protected static int INVALID_DEFAULT_VALUE = -1;
    protected List<ContentView> mViews = new ArrayList<>();
    protected float mScaleFactor = 1;
    protected RectF mBounds = new RectF();
    protected float mRotate;
    private boolean mIsUsingCanvasEdition = true;

    //default width и heigth - значения для скалирования контента до указанного размера
    // по умолчанию не задано и = -1
    protected float defaultScale = 1;
    protected int defaultWidth = INVALID_DEFAULT_VALUE;
    protected int defaultHeight = INVALID_DEFAULT_VALUE;

    public void setScale(float scale) {
        this.mScaleFactor = scale;
    }

    public float getScale() {
        return mScaleFactor;
    }

    public abstract int getHeight();

    public abstract int getWidth();

    /**
     * One content may be shown by several views at once. Views are compared by identity, and
     * attaching the same view twice throws IllegalStateException.
     */
    public void onAttached(ContentView view) {
        for (View v : mViews) {
            if (v == view) {
                throw new IllegalStateException("Content has already been attached "
                        + "to this view: " + v);
            }
        }
        mViews.add(view);
    }

    /**
     * Detaching a view that is not in the list throws, so attach and detach calls must be paired.
     */
    public void onDetached(ContentView view) {
        if (!mViews.contains(view)) {
            throw new IllegalStateException("Illegal state of content: it can be already detached or not attached yet to View: " + view);
        }
        mViews.remove(view);
    }

    @NotNull
    public RectF getBounds() {
        return mBounds;
    }

    public void setBounds(@NotNull RectF bounds) {
        this.mBounds = bounds;
    }

    /**
     * Get rotate degrees
     */
    public float getRotate() {
        return mRotate;
    }

    /**
     * Set rotate degrees
     */
    public void setRotate(float rotate) {
        this.mRotate = rotate;
    }

    /**
     * Метод не следует переопределять, чтобы не нарушить логику масштабирования
     * Переопределить можно метод onDraw(android.graphics.Canvas)
     */
    public void draw(Canvas canvas) {
        // Only the matrix is saved, so the scale and translate below are undone by restore() after
        // onDraw.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        if (mIsUsingCanvasEdition) {
            //пользуемся скейлом холста вместо перерисовки изображения
            canvas.scale(mScaleFactor * defaultScale, mScaleFactor * defaultScale);
            //особенности скалирования canvas - в этомм кейcе в getBounds храняться размеры ДО скалирования объекта
            //поэтому их нужно разделить на коэфициент
            canvas.translate(mBounds.left / mScaleFactor / defaultScale, mBounds.top / mScaleFactor / defaultScale);
        }

        onDraw(canvas);
        canvas.restore();
    }

    protected abstract void onDraw(Canvas canvas);

    protected void setUsingCanvasEdition(boolean isUsingCanvasEdition) {
        mIsUsingCanvasEdition = isUsingCanvasEdition;
    }

    /**
     * если установить false - то нужно в реализации методом позаботиться о скалировании
     */
    protected boolean isUsingCanvasEdition() {
        return mIsUsingCanvasEdition;
    }

    /**
     * Методы меняют ширину и высоту объекта принудительно
     */
    public void setDefaultWidth(int width) {
        defaultWidth = width;
        setupDefaultScale();
    }

    /**
     * Методы меняют ширину и высоту объекта принудительно
     */
    public void setDefaultHeight(int height) {
        defaultHeight = height;
        setupDefaultScale();
    }

    //вычисляем коэфициент для прямоугольника установленных размеров
    private void setupDefaultScale() {
        // Example: defaultWidth 200 with getWidth() 100 gives 2. defaultHeight -1 gives a negative
        // ratio, so only the width ratio is applied. When both are set, the smaller ratio keeps
        // the aspect ratio inside the box.
        float defScaleW = 1f * defaultWidth / getWidth();
        float defScaleH = 1f * defaultHeight / getHeight();
        // Neither size is set, so the default scale goes back to 1.
        if (defScaleW <= 0 && defScaleH <= 0) {
            defaultScale = 1;
        } else if (defScaleW <= 0) {
            // width not set
            defaultScale = defaultScale * defScaleH;
        } else if (defScaleH <= 0) {
            //height not set
            defaultScale = defaultScale * defScaleW;
        } else {
            defaultScale = defaultScale * Math.min(defScaleW, defScaleH);
        }
        // Calls setScale again so that overrides such as DrawableContent's refresh their derived
        // bounds.
        setScale(mScaleFactor);

    }

    @Override
    public String toString() {
        return "Content{" +
                "mScaleFactor=" + mScaleFactor +
                ", mBounds=" + mBounds +
                ", mRotate=" + mRotate +
                ", defaultScale=" + defaultScale +
                ", defaultWidth=" + defaultWidth +
                ", defaultHeight=" + defaultHeight +
                '}';
    }
}
