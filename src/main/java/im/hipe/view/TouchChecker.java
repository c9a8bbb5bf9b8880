/*
 * Lets an implementer decide whether it handles a given touch event.
 */
package im.hipe.view;

import android.view.MotionEvent;

import org.jetbrains.annotations.NotNull;

public interface TouchChecker {
    boolean checkTouchEvent(@NotNull MotionEvent event);
}
