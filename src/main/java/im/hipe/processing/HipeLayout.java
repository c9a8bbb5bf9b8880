/*
 * Base for RelativeLayouts that build their children on the first global layout pass, fill them on
 * request, and can report when asynchronous loading ends. Each constructor registers a one-shot
 * global layout listener that calls initView and then removes itself, so subclasses create child
 * views only once sizing has happened; updateView then refreshes them. Renderer dispatches that
 * layout event itself, so initView also runs for a view never attached to a window. isAsync, the
 * loading flag and LoadingListener let a caller wait: a subclass calls notifyLoadingFinished when
 * its content is ready.
 */
package im.hipe.processing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public abstract class HipeLayout extends RelativeLayout {

    /**
     * Built from the runtime subclass name, so each subclass gets its own log tag, for example
     * "whp.PromoLayout".
     */
    protected final String TAG = "whp." + this.getClass().getSimpleName();

    private LoadingListener mLoadingListener;
    private boolean mIsLoadingFinished;

    public interface LoadingListener {
        void onLoadingFinished();
    }

    public HipeLayout(Context context) {
        super(context);
        init();
    }

    public HipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        initView();

                        // Ensure we call onGlobalLayout only once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });
    }

    protected abstract void initView();

    public abstract void updateView();

    public boolean isAsync() {
        return false;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.mLoadingListener = loadingListener;
    }

    public boolean isLoadingFinished() {
        return mIsLoadingFinished;
    }

    /**
     * The flag is set before the listener runs and is never cleared, so a caller that registers
     * later must check isLoadingFinished first, as Renderer does.
     */
    protected void notifyLoadingFinished() {
        mIsLoadingFinished = true;
        if (mLoadingListener != null) {
            mLoadingListener.onLoadingFinished();
        }
    }

    @SuppressWarnings("deprecation")
    protected void setBackgroundToView(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
