package im.hipe.camera;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import im.hipe.R;

import org.jetbrains.annotations.NotNull;

/**
 * A toast-like message at the bottom of the screen that, unlike a Toast, stays until
 * {@link #cancel()} is called. It is a window of the activity it was made with, so it must be made
 * with an Activity and cancelled before that activity goes away.
 */
public class OnScreenHint {

  private final WindowManager mWindowManager;
  private final WindowManager.LayoutParams mParams;
  private final TextView vMessage;

  private OnScreenHint(@NotNull Context context) {
    mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    vMessage = new TextView(context);
    vMessage.setBackgroundResource(R.drawable.on_screen_hint_frame);
    vMessage.setTextColor(Color.WHITE);
    vMessage.setGravity(Gravity.CENTER);

    mParams = new WindowManager.LayoutParams();
    mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
    mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
    mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    mParams.format = PixelFormat.TRANSLUCENT;
    mParams.windowAnimations = android.R.style.Animation_Toast;
    mParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    mParams.y = context.getResources().getDimensionPixelSize(R.dimen.hint_y_offset);
    mParams.setTitle("OnScreenHint");
  }

  /**
   * Makes a hint with the given text. It is not shown until {@link #show()} is called.
   */
  @NotNull
  public static OnScreenHint makeText(@NotNull Context context, @NotNull String text) {
    OnScreenHint hint = new OnScreenHint(context);
    hint.setText(text);
    return hint;
  }

  /** Changes the text, also while the hint is shown. */
  public void setText(CharSequence s) {
    vMessage.setText(s);
  }

  /** Shows the hint; does nothing when it is already shown. */
  public void show() {
    if (vMessage.getParent() == null) {
      mWindowManager.addView(vMessage, mParams);
    }
  }

  /** Hides the hint; it can be shown again with {@link #show()}. */
  public void cancel() {
    if (vMessage.getParent() != null) {
      mWindowManager.removeView(vMessage);
    }
  }
}
