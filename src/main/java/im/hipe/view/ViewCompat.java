package im.hipe.view;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

import org.jetbrains.annotations.NotNull;

/**
 * View calls whose name changed between platform versions.
 */
public class ViewCompat {

    private ViewCompat() {
    }

    /**
     * Removes a global layout listener from the view's tree observer:
     * removeGlobalOnLayoutListener before Jelly Bean, removeOnGlobalLayoutListener from it on.
     */
    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutTree(@NotNull View v,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver observer = v.getViewTreeObserver();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }
}
