/*
 * Lets the user draw freehand strokes in a chosen color, storing them in the DrawingStack owned by
 * the parent ComposeFragment. onCreate builds one round-capped stroke Paint, gives it to the
 * DrawingObjectFactory singleton as its default, and picks the first configured color; selecting
 * from the color tape changes that paint's color. Each touch gesture creates a DrawingObject on
 * down, extends it on move and finishes it on up or cancel, redrawing the DrawingView after every
 * event and hiding the controls while a finger is down. Undo calls the stack's undo, and Done
 * returns to the compose controls.
 */
package im.hipe.fragment;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenteren.libraries.view.HorizontalAdapterView;
import com.fenteren.libraries.view.TapeView;
import com.fenteren.libraries.view.animation.AnimUtils;

import im.hipe.R;
import im.hipe.adapter.ColorsAdapter;
import im.hipe.drawing.DrawingObject;
import im.hipe.drawing.DrawingObjectFactory;
import im.hipe.drawing.DrawingStack;
import im.hipe.drawing.DrawingView;

public class ComposeDrawingFragment extends BaseComposeControlFragment
    implements View.OnTouchListener {

  public static final String TAG =
    "hipe.ComposeDrawingFragment";

  private View vActions;
  private int[] mColors;
  private Paint mCurrentPaint;
  private TapeView vColors;
  private ColorsAdapter mColorsAdapter;
  private int mCurrentColor;
  private DrawingStack mDrawingStack;
  private DrawingView vDrawing;
  /**
   * Lets ACTION_UP tell a tap, with no move since down, from a drawn stroke.
   */
  private TouchMode mTouchMode = TouchMode.NO_TOUCH;
  private DrawingObject mCurrentDrawing;
  private DrawingObjectFactory mDrawingObjectFactory;

  private static enum TouchMode {
    DOWN,
    MOVING, NO_TOUCH
  }

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The stack belongs to the parent; this fragment writes to it and DrawingView draws the same
    // instance.
    mDrawingStack = getComposeFragment().getDrawingStack();
    mDrawingObjectFactory = DrawingObjectFactory.getInstance();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int strokeWidth = getResources().getDimensionPixelSize(R.dimen.compose_drawing_stroke_width);
    paint.setStrokeWidth(strokeWidth);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);
    mCurrentPaint = paint;
    mDrawingObjectFactory.setDefaultPaint(mCurrentPaint);
    mColors = getResources().getIntArray(R.array.compose_colors);
    // Assumes the configured color array has at least one entry.
    mCurrentColor = mColors[0];
    mCurrentPaint.setColor(mCurrentColor);
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.compose_drawing, container, false);
    vDrawing = (DrawingView) v.findViewById(R.id.vDrawing);
    vDrawing.setOnTouchListener(this);
    vDrawing.setDrawingStack(mDrawingStack);

    vColors = (TapeView) v.findViewById(R.id.tapeColors);
    // Boxed copy because the adapter takes Integer[].
    Integer[] colors = new Integer[mColors.length];
    for (int i=0; i<mColors.length; i++) {
      colors[i] = mColors[i];
    }
    mColorsAdapter = new ColorsAdapter(getActivity(), colors);
    vColors.setAdapter(mColorsAdapter);
    vColors.setOnItemClickListener(new HorizontalAdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(HorizontalAdapterView<?> parent, View view, int position, long id) {
        onColorSelected(position);
      }
    });
    // Finds the tape position of the current color; if no entry matches, the index ends equal to
    // the array length.
    int currPosition = 0;
    for (; currPosition < mColors.length; currPosition++) {
      if (mColors[currPosition] == mCurrentColor) {
        break;
      }
    }
    mColorsAdapter.setSelected(currPosition);

    initTimerViews(v);

    vActions = v.findViewById(R.id.lActions);
    View bDone = v.findViewById(R.id.bDone);
    bDone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getComposeFragment().showComposeControl();
      }
    });
    View bUndo = v.findViewById(R.id.bUndo);
    bUndo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onUndoClick();
      }
    });

    return v;
  }

  private void onColorSelected(int position) {
    // The color goes both to the shared paint and to mCurrentColor, which is passed to
    // createDrawingObject for the next stroke.
    int color = mColorsAdapter.getItem(position);
    mColorsAdapter.setSelected(position);
    mCurrentPaint.setColor(color);
    mCurrentColor = color;
  }

  private void onUndoClick() {
    // Guards against undo on an empty stack.
    if (!mDrawingStack.isEmpty()) {
      mDrawingStack.undo();
      vDrawing.notifyDataSetChanged();
    }
  }

  private ComposeFragment getComposeFragment() {
    return (ComposeFragment) getParentFragment();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch(event.getAction()) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // The mode is saved before being reset, so the dot check below can see whether the gesture
        // moved.
        TouchMode previousTouchMode = mTouchMode;
        mTouchMode = TouchMode.NO_TOUCH;
        showControls();
        float x = event.getX();
        float y = event.getY();
        // if it is a simple dot
        if (previousTouchMode == TouchMode.DOWN) {
          // A down followed directly by up would end where it began; nudging the end point gives
          // the segment a nonzero length, so a tap at (50, 80) ends at (50.1, 80.1).
          x += 0.1f; y += 0.1f;
        }
        // Relies on the ACTION_DOWN of this gesture having set mCurrentDrawing.
        mCurrentDrawing.lineTo(x, y);
        mCurrentDrawing = null;
        break;
      case MotionEvent.ACTION_DOWN:
        mTouchMode = TouchMode.DOWN;
        hideControls();
        mCurrentDrawing = mDrawingObjectFactory.createDrawingObject(
            event.getX(), event.getY(), mCurrentColor);
        // Added on down, so the stroke is drawn while it is still being extended.
        mDrawingStack.add(mCurrentDrawing);
        break;
      case MotionEvent.ACTION_MOVE:
        mTouchMode = TouchMode.MOVING;
        mCurrentDrawing.lineTo(event.getX(), event.getY());
        break;
    }
    // Redraws after every event; returning true keeps the view receiving the rest of the gesture.
    vDrawing.notifyDataSetChanged();
    return true;
  }

  private void showControls() {
    // On a long display the actions panel is left in place, and only the color tape is animated.
    boolean isLongDisplay = getComposeFragment().isLongDisplay();
    if (!isLongDisplay) {
      AnimUtils.show(vActions, R.anim.slide_in_bottom);
    }
    AnimUtils.show(vColors, R.anim.slide_in_top);
  }

  private void hideControls() {
    boolean isLongDisplay = getComposeFragment().isLongDisplay();
    if (!isLongDisplay) {
      AnimUtils.hide(vActions, R.anim.slide_out_bottom);
    }
    AnimUtils.hide(vColors, R.anim.slide_out_top);
  }
}
