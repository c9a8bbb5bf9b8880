/*
 * Moves a full-screen background image against the device's tilt, giving a parallax effect to
 * activities that extend this abstract class. The subclass hands over its ImageView through
 * setBgView, which decodes an oversized background, computes the shift range maxAccelShift and the
 * base offset, and installs the first image matrix. Between onResume and onPause an accelerometer
 * and a magnetometer feed one listener. Once both sensors have reported, it derives pitch and roll
 * and smooths them through lowPass into the shared prevVal array. It turns each change into a new
 * translate plus the stored scale. onDestroy recycles the bitmap held by the view.
 */
package im.hipe.activity;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.widget.ImageView;

import com.fenteren.imageControl.BitmapUtils;
import com.fenteren.libraries.utils.DisplayUtils;

import im.hipe.R;

public abstract class GyroActivity extends BaseActivity {
    private static final String TAG = "hipe.GyroActivity";
    private static final boolean DEBUG = false;
    /** Max shift */
    public static final float ACCELEROMETR_SHIFT_COEF = 1f;

    /** Max shift change */
    public static final float ACCELEROMETR_SHIFT_REACT_COEF = 1f;

    /**
     * A quarter turn in radians. Pitch and roll are clamped to plus or minus DEGREE_90 and divided
     * by it, so a full tilt maps to one maxAccelShift.
     */
    private static final float DEGREE_90 = (float) (Math.PI / 2);

    // low pass filter constants
    static final float ALPHA = 0.15f; // if ALPHA = 1, no filter applies.
    /**
     * Filter threshold in radians. An angle that moved less than MIN from its smoothed value is
     * left as it is, which keeps small sensor jitter from redrawing.
     */
    static final float MIN = 0.06981317f;

    private SensorManager sensorManager;
    private Sensor accelerometer;   //acceleration during movement
    private Sensor magnetometer;    //magnetic field sensor

    /**
     * Set once a reading of each sensor has arrived since the last onResume. The orientation is
     * only computed when both are true.
     */
    private boolean lastAccelerometerSet = false;
    private boolean lastMagnetometerSet = false;

    private ImageView ivBg;
    private float maxScrollShift;
    private float maxAccelShift;
    /**
     * Running sums of the per-event shifts applied by the listener. Together with bgBaseTopLeft
     * they give the total translate.
     */
    private float bgLeftOffset = 0;
    private float bgTopOffset;
    private Point bgBaseTopLeft;
    /**
     * Scale and its pivot from setBgView. A value of 1 means no scaling, so postScale is skipped.
     */
    private float scale = 1f;
    private float scaleX;
    private float scaleY;

    /**
     * Smoothed orientation (azimuth, pitch, roll), updated in place by lowPass. It is null until
     * the first full reading seeds it.
     */
    float[] prevVal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        //init all necessary sensor objects according to the registered sensors
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing these makes the listener wait for fresh values from both sensors after a pause,
        // instead of mixing in readings from before it.
        lastAccelerometerSet = false;
        lastMagnetometerSet = false;

        sensorManager.registerListener(sensorEventListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(sensorEventListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // One call removes the listener from both sensors, stopping updates while the activity is
        // not in the foreground.
        sensorManager.unregisterListener(sensorEventListener);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The background is decoded again only when the view has no drawable, reusing the offsets
        // and scale still held in the fields.
        ivBg = (ImageView) findViewById(R.id.ivBg);
        if (ivBg != null && ivBg.getDrawable() == null) {

            // The target decode size is the display plus 40 dp in each direction, leaving room to
            // shift the image without exposing an edge.
            float dpExtend = DisplayUtils.INSTANCE.dpToPx(40);
            float w = DisplayUtils.INSTANCE.getDisplayWidthPx() + dpExtend;
            float h = DisplayUtils.INSTANCE.getDisplayHeightPx() + dpExtend;
            Bitmap bg = BitmapUtils.decodeBitmapFromRes(R.drawable.bg_welcome, getResources(), (int) w, (int) h);
            ivBg.setImageBitmap(bg);
            if (bg != null) {
                Matrix matrix = new Matrix();

                bgTopOffset = (bg.getWidth()  - DisplayUtils.INSTANCE.getDisplayWidthPx()) / 2;
                matrix.setTranslate(-bgTopOffset, -bgLeftOffset);
                if (scale != 1.0f) {
                    matrix.postScale(scale, scale, scaleX, scaleY);
                }
                ivBg.setImageMatrix(matrix);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Recycles the decoded bitmap and detaches the drawable's callback before the activity
        // goes away.
        if (ivBg != null) {
            Drawable drawable = ivBg.getDrawable();
            if (drawable != null
                    && drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)drawable;
                Bitmap bitmap = bd.getBitmap();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                if (ivBg != null) {
                    ivBg.getDrawable().setCallback(null);
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Must be called before sensor events arrive, because the listener dereferences bgBaseTopLeft
     * and ivBg, which are set here.
     */
    public void setBgView(ImageView iv) {
        ivBg = iv;

        final int width = DisplayUtils.INSTANCE.getDisplayWidthPx();
        final int height = DisplayUtils.INSTANCE.getDisplayHeightPx();

        float dpExtend = DisplayUtils.INSTANCE.dpToPx(40);
        float w = width + dpExtend;
        float h = height + dpExtend;

        Log.d(TAG, "h&w = " + h + "&" + w);

        final Bitmap bg = BitmapUtils.decodeBitmapFromRes(R.drawable.bg_welcome, getResources(), (int) w, (int) h);

        if (bg != null) {
          Matrix matrix = new Matrix();

          final int bw = bg.getWidth();
          final int bh = bg.getHeight();

          Log.d(TAG, bw + " # " + width);
          Log.d(TAG, bh + " # " + height);

          // A bitmap smaller than the display on either side is scaled up around its centre by the
          // larger ratio plus 0.3. For example, 1000x1800 against a target of 1200x2040 gives dx
          // 1.2, dy about 1.13 and a scale of 1.5.
          if (bw < width || bh < height) {
              float dx = w/ bw;
              float dy = h/bh;
              scale = Math.max(dx, dy)+0.3f;
              scaleX = bg.getWidth()/2;
              scaleY = bg.getHeight()/2;
              Log.d(TAG,"dx: "+dx+" dy:"+dy+" scale "+scale+" scaleX:"+scaleX+" scaleY:"+scaleY);
              Log.d(TAG, "smaller, scale on "+Math.max(dx, dy));
              matrix.postScale(scale,scale,scaleX,scaleY);
          }

          // Half the width surplus, computed in integer arithmetic before the float multiply. A
          // 1120 px bitmap on a 1080 px display gives 20 px, used as the base offset on both axes
          // and as the shift at a full 90-degree tilt.
          maxAccelShift = Math.abs((bw - width) / 2 * ACCELEROMETR_SHIFT_COEF);
          bgBaseTopLeft = new Point((int) maxAccelShift, (int) maxAccelShift);


          maxScrollShift = bh - bgBaseTopLeft.y * 2 - height;
          Log.d(TAG, "maxScrollShift = " + maxScrollShift +
                  " maxAccelShift = " + maxAccelShift);

          // setTranslate replaces the whole matrix, so the scale has to be posted again after it.
          matrix.setTranslate(-bgBaseTopLeft.x, -bgBaseTopLeft.y);
          matrix.postScale(scale, scale, scaleX, scaleY);
          ivBg.setImageMatrix(matrix);
          ivBg.setImageBitmap(bg);
        }
    }

    /**
     * Keeps the latest vector from each sensor and the last mapped shift. orient is read once,
     * when this listener is created.
     */
    SensorEventListener sensorEventListener = new SensorEventListener() {
        /** Last arrived arrays of accelerometr and magnetometar */
        private float[] lastAccelerometer = new float[3];
        private float[] lastMagnetometer = new float[3];
        private float[] mR = new float[9];
        private float oldX;
        private float oldY;
        private float dx;
        private float dy;

        private float[] orientation = new float[3];
        private Matrix matrix = new Matrix();
        private int orient = DisplayUtils.INSTANCE.getRotation();

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events are told apart by comparing them with the sensor objects registered in
            // onResume.
            if (event.sensor == accelerometer) {
                System.arraycopy(event.values, 0, lastAccelerometer, 0, event.values.length);
                lastAccelerometerSet = true;
            }
            if (event.sensor == magnetometer) {
                System.arraycopy(event.values, 0, lastMagnetometer, 0, event.values.length);
                lastMagnetometerSet = true;
            }

            if (lastAccelerometerSet && lastMagnetometerSet) {
                // Builds the rotation matrix from gravity and magnetic field, then writes azimuth,
                // pitch and roll in radians into orientation[0..2].
                SensorManager.getRotationMatrix(mR, null, lastAccelerometer, lastMagnetometer);
                SensorManager.getOrientation(mR, orientation);

                if (prevVal == null) {
                    // The first full reading seeds the filter, so the first lowPass call sees no
                    // difference and returns false.
                    prevVal = orientation.clone();
                }
                if (lowPass(orientation, prevVal)) {
                    // Roll maps to the horizontal shift and pitch to the vertical one. A roll of
                    // pi/4 with maxAccelShift 20 gives newX 10.
                    float newX = (prevVal[2] / DEGREE_90 * maxAccelShift * ACCELEROMETR_SHIFT_REACT_COEF);
                    float newY = (prevVal[1] / DEGREE_90 * maxAccelShift);
                    if (newX != oldX || newY != oldY) {
                        // Only the change since the previous mapped value is added to the running
                        // offsets. For example, newX moving from 10 to 12 gives dx -2, so
                        // bgLeftOffset drops by 2.
                        dx = oldX - newX;
                        dy = oldY - newY;
                        oldX = newX;
                        oldY = newY;

                        bgLeftOffset += dx;
                        bgTopOffset += dy;

                        // In ROTATION_270 the two offsets trade axes and their signs flip,
                        // following the rotated screen.
                        if (orient == Surface.ROTATION_270){
                            matrix.setTranslate(-bgBaseTopLeft.x + bgTopOffset, -bgBaseTopLeft.y + bgLeftOffset);
                        } else {
                            matrix.setTranslate(-bgBaseTopLeft.x - bgLeftOffset, -bgBaseTopLeft.y - bgTopOffset);
                        }
                        if (scale != 1f) {
                            matrix.postScale(scale,scale,scaleX,scaleY);
                        }
                        ivBg.setImageMatrix(matrix);
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };

    /* low pass filter */
    private boolean lowPass(float[] current, float[] old) {
        // Applies exponential smoothing to each of the three angles. Each axis that moved at least
        // MIN is clamped to plus or minus DEGREE_90 and moved ALPHA of the way toward the reading,
        // with the result written into old; the clamp also writes into current. For example, old 0
        // and current 0.5 give 0.075, while current 2.0 is clamped to about 1.571 and gives about
        // 0.236. Returns true if any axis changed.
        boolean changed = false;
        for (int i = 0; i < 3; i++) {

                if (Math.abs(current[i] - old[i]) < MIN) {
                    continue;
                }

                if (current[i] > DEGREE_90) {
                    current[i] = DEGREE_90;
                } else if (current[i] < -DEGREE_90) {
                    current[i] = -DEGREE_90;
                }

                float newVal = old[i] +  ALPHA * (current[i] - old[i]);
                if (newVal != old[i]) {
                    old[i] = newVal;
                    changed = true;
                }

        }
        return changed;
    }
}
